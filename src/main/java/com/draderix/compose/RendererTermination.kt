package com.draderix.compose

/**
 * The renderer process terminated, with its [status] and [errorCode].
 */
data class RendererTermination(
    val status: RendererStatus,
    val errorCode: Int,
)
