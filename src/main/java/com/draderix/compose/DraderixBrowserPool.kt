package com.draderix.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember

import com.draderix.DraderixBrowser

/**
 * A bounded set of [DraderixViewState]s, keyed by whatever identifies a tab for the host
 * app. Entries are kept in access order; once the set grows past [maxAlive], the
 * least-recently-used entry's [DraderixViewState] is closed and
 * [DraderixBrowser.reapUnusedRenderers] is called.
 *
 * An evicted tab is not recoverable: asking for its key again creates a fresh
 * [DraderixViewState] for its URL.
 *
 * The pool is a [RememberObserver], so all remaining entries are closed when it leaves
 * composition; each entry is still closed eagerly on eviction.
 */
@Stable
public class DraderixBrowserPool(private val maxAlive: Int) : RememberObserver {
    init {
        // A zero limit would evict every new entry as soon as it is inserted.
        require(maxAlive >= 1) { "maxAlive must be >= 1, was $maxAlive" }
    }

    private val states: LinkedHashMap<String, DraderixViewState> =
        object : LinkedHashMap<String, DraderixViewState>(maxAlive + 1, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DraderixViewState>): Boolean {
                // Runs after each insertion; with maxAlive 2, adding a third key closes and drops
                // the least recently used one.
                if (size > maxAlive) {
                    eldest.value.close()
                    DraderixBrowser.reapUnusedRenderers()
                    return true
                }
                return false
            }
        }

    /**
     * The [DraderixViewState] for [key], creating it for [url] if it is not already
     * present. An existing entry is returned as-is, even if [url] differs.
     */
    public fun stateFor(key: String, url: String): DraderixViewState =
        states.getOrPut(key) { DraderixViewState(initialUrl = url) }

    /** Number of currently-live entries, never more than [maxAlive]. */
    public val size: Int get() = states.size

    /**
     * Explicitly close and forget [key]'s state (e.g. the user closes the tab). Safe to
     * call for a [key] that was never added or already evicted.
     */
    public fun evict(key: String) {
        states.remove(key)?.let {
            it.close()
            DraderixBrowser.reapUnusedRenderers()
        }
    }

    override fun onRemembered() {}

    override fun onForgotten() {
        closeAll()
    }

    /**
     * Abandoned means never remembered, but states created earlier still need closing.
     */
    override fun onAbandoned() {
        closeAll()
    }

    private fun closeAll() {
        // Close every state before clearing, since dropped entries are not closed otherwise.
        states.values.forEach { it.close() }
        states.clear()
    }
}

/**
 * A [DraderixBrowserPool] with [maxAlive] live entries (default 2), remembered across
 * recompositions and recreated when [maxAlive] changes.
 */
@Composable
public fun rememberDraderixBrowserPool(maxAlive: Int = 2): DraderixBrowserPool =
    remember(maxAlive) { DraderixBrowserPool(maxAlive) }
