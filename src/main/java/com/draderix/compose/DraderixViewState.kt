package com.draderix.compose

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.draderix.DraderixBrowser

/**
 * Holds a [DraderixBrowser] for use in Compose. The view state owns the
 * browser and its callbacks, and exposes the browser's state as snapshot
 * state.
 *
 * When the state leaves the composition, or is abandoned, the browser is
 * closed.
 *
 * @param initialUrl Loaded once, when the browser is first created.
 * @param navigationState Restored instead of loading [initialUrl].
 * @param incognito Passed to [DraderixBrowser.createWithSurface]; applies only
 *        when the browser is created.
 */
@Stable
class DraderixViewState(
    val initialUrl: String,
    val navigationState: ByteArray? = null,
    val incognito: Boolean = false,
) : RememberObserver {
    /** The URL most recently reported by the browser. */
    var lastLoadedUrl by mutableStateOf<String?>(null)
        internal set

    /** The document title of the current page, once known. */
    var pageTitle by mutableStateOf<String?>(null)
        internal set

    /** True while a page load is in progress. */
    var isLoading by mutableStateOf(false)
        internal set

    /** True while the active page has a session back page. */
    var canGoBack by mutableStateOf(false)
        internal set

    /** True while the active page has a session forward page. */
    var canGoForward by mutableStateOf(false)
        internal set

    /** True while the active page is in fullscreen. */
    var isFullscreen by mutableStateOf(false)
        internal set

    /** The highlighted match of the current find, or 0. */
    var findActiveMatch by mutableStateOf(0)
        internal set

    /** The total match count of the current find, or 0. */
    var findMatchCount by mutableStateOf(0)
        internal set

    /** The progress of the most recent download, if one has started. */
    var lastDownload by mutableStateOf<DownloadInfo?>(null)
        internal set

    /** The most recent context menu request, if any. */
    var contextMenu by mutableStateOf<ContextMenuInfo?>(null)

    /** Set when the renderer process terminates; cleared when a new load starts. */
    var rendererTermination by mutableStateOf<RendererTermination?>(null)
        internal set

    /**
     * Null until the first getOrCreateBrowser call and again after close; callers must not keep
     * the returned browser past close.
     */
    internal var browser: DraderixBrowser? = null
        private set

    /**
     * Guards close against running twice, since both onForgotten and onAbandoned, or a direct
     * call, may reach it.
     */
    private var closed = false

    /** Creates the browser on first use and returns the existing one afterwards. */
    @Suppress("ktlint:standard:chain-method-continuation")
    internal fun getOrCreateBrowser(activity: Activity): DraderixBrowser =
        browser ?: DraderixBrowser
            .createWithSurface(activity, incognito)
            .also { created ->
                created.callback =
                    object : DraderixBrowser.Callback {
                        override fun onUrlChanged(url: String) {
                            lastLoadedUrl = url
                        }

                        override fun onTitleChanged(title: String) {
                            pageTitle = title
                        }

                        override fun onLoadingStateChanged(
                            loading: Boolean,
                            canGoBack: Boolean,
                            canGoForward: Boolean,
                        ) {
                            // A new navigation means the renderer is alive again.
                            if (loading) rendererTermination = null
                            isLoading = loading
                            // Qualified because the parameters shadow the state properties of the
                            // same names; without it the parameters would assign to themselves.
                            this@DraderixViewState.canGoBack = canGoBack
                            this@DraderixViewState.canGoForward = canGoForward
                        }

                        override fun onFullscreenChanged(fullscreen: Boolean) {
                            isFullscreen = fullscreen
                        }

                        override fun onFindResult(
                            activeMatch: Int,
                            totalMatches: Int,
                        ) {
                            // Both values are written in one callback, so readers see an active
                            // match paired with its own total.
                            findActiveMatch = activeMatch
                            findMatchCount = totalMatches
                        }

                        override fun onDownloadUpdated(
                            name: String,
                            path: String,
                            percent: Int,
                            complete: Boolean,
                            canceled: Boolean,
                        ) {
                            // Replaced on every update, so only one download is tracked; a second
                            // download overwrites the first.
                            lastDownload = DownloadInfo(name, path, percent, complete, canceled)
                        }

                        override fun onContextMenu(
                            menuItems: String,
                            url: String,
                        ) {
                            // Unlike the other properties this one is publicly settable, so the
                            // host can clear it after showing the menu.
                            contextMenu = ContextMenuInfo(menuItems, url)
                        }
                    }
                // The raw status code is mapped to RendererStatus; any code outside 0 to 3 becomes
                // UNKNOWN.
                created.setOnRenderProcessTerminatedListener { status, errorCode ->
                    rendererTermination = RendererTermination(rendererStatusOf(status), errorCode)
                }
                // Stored before the initial load, so that a callback fired while loading, or a
                // close racing with it, finds the browser already set.
                browser = created
                closed = false
                // Restore saved navigation instead of loading the initial URL.
                if (navigationState != null) {
                    created.restoreNavigationState(navigationState)
                } else {
                    created.loadUrl(initialUrl)
                }
            }

    /**
     * Forwards [android.app.Activity.onActivityResult] to the browser. Call
     * from the host activity's `onActivityResult(requestCode, resultCode, data)`;
     * returns whether the browser consumed the result, or false when there is
     * no browser.
     */
    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean = browser?.onActivityResult(requestCode, resultCode, data) ?: false

    /** Closes the browser. Idempotent. */
    fun close() {
        if (closed) return
        closed = true
        // After close the state never recreates a browser on its own; getOrCreateBrowser would
        // make a fresh one, because only browser is checked, and re-arms this guard for it.
        browser?.close()
        // Cleared so that onActivityResult returns false rather than forwarding to a closed
        // browser.
        browser = null
    }

    // The life cycle is tied to the composition: creation happens lazily in
    // getOrCreateBrowser; destruction here.
    override fun onRemembered() {}

    /**
     * Leaving the composition ends the browser; a state kept elsewhere loses its browser too.
     */
    override fun onForgotten() {
        close()
    }

    override fun onAbandoned() {
        // The state never entered the composition after all.
        close()
    }
}

/**
 * Remembers a [DraderixViewState] for [url] and [incognito]; a new state is
 * created when either of them changes.
 */
@Composable
fun rememberDraderixViewState(
    url: String,
    incognito: Boolean = false,
): DraderixViewState =
    remember(url, incognito) {
        // navigationState is never passed here, so a state made by this function always loads url.
        DraderixViewState(initialUrl = url, incognito = incognito)
    }

/**
 * Numbering follows the order of the RendererStatus entries before UNKNOWN; reordering either side
 * changes the mapping.
 */
private fun rendererStatusOf(status: Int): RendererStatus =
    when (status) {
        0 -> RendererStatus.ABNORMAL
        1 -> RendererStatus.KILLED
        2 -> RendererStatus.CRASHED
        3 -> RendererStatus.OOM
        else -> RendererStatus.UNKNOWN
    }
