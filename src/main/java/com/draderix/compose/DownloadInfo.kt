package com.draderix.compose

/** Progress of the most recent download, with the destination path. */
data class DownloadInfo(
    val name: String,
    val path: String,
    val percent: Int,
    val complete: Boolean,
    val canceled: Boolean,
)
