package com.draderix.compose

/**
 * What a [DraderixView] does with background media (audio/video) when the hosting
 * lifecycle stops or pauses.
 */
public enum class BackgroundMediaPolicy {
    /**
     * Enum order is declaration order; reordering changes ordinal values.
     */
    PAUSE_ON_STOP,
    PAUSE_ON_PAUSE,
    MUTE_ON_STOP,
    NONE,
}
