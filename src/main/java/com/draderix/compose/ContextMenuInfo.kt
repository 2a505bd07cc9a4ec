package com.draderix.compose

/** A context menu request from the page: its [menuItems], and the [url] it was opened on. */
data class ContextMenuInfo(
    val menuItems: String,
    val url: String,
)
