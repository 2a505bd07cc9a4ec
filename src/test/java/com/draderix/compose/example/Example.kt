/*
 * Shows how an app hosts one page: the activity remembers a view state and a navigator inside
 * setContent and shows them in DraderixView. The test builds the activity under Robolectric, idles
 * the main looper, then prints the page's URL and navigation flags and checks the URL.
 */
package com.draderix.compose.example

import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.draderix.compose.DraderixView
import com.draderix.compose.DraderixViewState
import com.draderix.compose.rememberDraderixNavigator
import com.draderix.compose.rememberDraderixViewState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app's activity that shows one page. */
class ExampleActivity : ComponentActivity() {
    /**
     * Assigned during composition, so it can only be read after setContent has composed once.
     */
    lateinit var page: DraderixViewState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            page = rememberDraderixViewState("https://example.com/")
            val navigator = rememberDraderixNavigator()
            DraderixView(page, navigator = navigator)
        }
    }
}

/** Starts [ExampleActivity] under Robolectric, the Android host here, and prints what its page shows. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val page = Robolectric.buildActivity(ExampleActivity::class.java).setup().get().page
        // Idling runs the main-looper work still pending before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("url=${page.lastLoadedUrl} loading=${page.isLoading} back=${page.canGoBack} forward=${page.canGoForward}")
        assertEquals("https://example.com/", page.lastLoadedUrl)
    }
}
