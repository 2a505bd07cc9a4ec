package com.draderix.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * A [DraderixNavigator] remembered for the lifetime of the enclosing composable.
 */
@Composable
public fun rememberDraderixNavigator(): DraderixNavigator = remember { DraderixNavigator() }
