package com.draderix.compose

/** How the renderer process died. */
enum class RendererStatus {
    /**
     * Order matches the numeric codes mapped in rendererStatusOf.
     */
    ABNORMAL,
    KILLED,
    CRASHED,
    OOM,
    UNKNOWN,
}
