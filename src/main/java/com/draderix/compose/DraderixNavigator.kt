package com.draderix.compose

import android.app.PendingIntent
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import com.draderix.DraderixBrowser

/**
 * A [DraderixNavigator] remembered for the lifetime of the enclosing composable.
 */
@Composable
public fun rememberDraderixNavigator(): DraderixNavigator = remember { DraderixNavigator() }

/**
 * Programmatic control over the browser held by a [DraderixViewState].
 * All methods are no-ops while no browser is attached.
 */
@Stable
class DraderixNavigator internal constructor() {

    /**
     * Set and cleared by the owning state; every call below goes through it, so while it is null
     * each method does nothing and queries return false or null.
     */
    internal var state: DraderixViewState? = null

    /** @see DraderixViewState.canGoBack */
    val canGoBack: Boolean get() = state?.canGoBack ?: false

    /** @see DraderixViewState.canGoForward */
    val canGoForward: Boolean get() = state?.canGoForward ?: false

    // --- Navigation ---
    fun loadUrl(url: String) { state?.browser?.loadUrl(url) }
    fun loadHtml(html: String) { state?.browser?.loadHtml(html) }
    fun loadHtmlWithBaseUrl(html: String, baseUrl: String) { state?.browser?.loadHtmlWithBaseUrl(html, baseUrl) }
    /**
     * historyUrl defaults to baseUrl, so the history entry shows the base URL unless another is
     * given.
     */
    fun loadDataWithBaseUrl(
        baseUrl: String,
        data: String,
        mimeType: String = "text/html",
        encoding: String = "utf-8",
        historyUrl: String = baseUrl,
    ) { state?.browser?.loadDataWithBaseUrl(baseUrl, data, mimeType, encoding, historyUrl) }
    /**
     * postData is handed over as the same array, so changing it after the call is unsafe to rely
     * on.
     */
    fun postUrl(url: String, postData: ByteArray) { state?.browser?.postUrl(url, postData) }

    /**
     * Like every navigation call, a call made before a browser attaches is lost, not queued.
     */
    fun stopLoading() { state?.browser?.stopLoading() }
    fun reload() { state?.browser?.reload() }
    fun navigateBack() { state?.browser?.goBack() }
    fun navigateForward() { state?.browser?.goForward() }

    /** Serialize the current back/forward navigation state; null when no
     *  browser is attached. */
    fun serializeNavigationState(): ByteArray? = state?.browser?.serializeNavigationState()

    /** Enable/disable pull-to-refresh. */
    fun setPullToRefreshEnabled(enabled: Boolean) { state?.browser?.setPullToRefreshEnabled(enabled) }

    /**
     * Fire and forget: no result is returned, and the script is dropped when no browser is
     * attached.
     */
    fun evaluateJavaScript(script: String) { state?.browser?.evaluateJavaScript(script) }

    // --- Cookies ---
    fun setCookie(url: String, name: String, value: String) { state?.browser?.setCookie(url, name, value) }
    /**
     * sameSite defaults to 0 and secure must be given, which keeps this overload distinct from the
     * three-argument one.
     */
    fun setCookie(url: String, name: String, value: String, secure: Boolean, httpOnly: Boolean = false, sameSite: Int = 0) { state?.browser?.setCookie(url, name, value, secure, httpOnly, sameSite) }
    fun getCookies(url: String, callback: DraderixBrowser.CookieCallback) { state?.browser?.getCookies(url, callback) }
    /**
     * A null name is passed through as is, so it is up to the browser how to handle it.
     */
    fun deleteCookies(url: String, name: String? = null) { state?.browser?.deleteCookies(url, name) }
    fun flushCookies() { state?.browser?.flushCookies() }

    /** Clear the browser's disk cache. */
    fun clearCache() { state?.browser?.clearCache() }

    // --- PDF ---
    fun printToPdf(filePath: String, callback: DraderixBrowser.PdfCallback) { state?.browser?.printToPdf(filePath, callback) }

    // --- Settings ---
    fun setUserAgentOverride(userAgent: String) { state?.browser?.setUserAgentOverride(userAgent) }
    fun setJavaScriptEnabled(enabled: Boolean) { state?.browser?.setJavaScriptEnabled(enabled) }
    /** Page zoom level. */
    fun setZoomLevel(zoomLevel: Double) { state?.browser?.setZoomLevel(zoomLevel) }
    /** Enable/disable pinch-to-zoom. */
    fun setPinchToZoomEnabled(enabled: Boolean) { state?.browser?.setPinchToZoomEnabled(enabled) }

    // --- Mouse events (forwarded to native) ---
    fun sendMouseMove(x: Int, y: Int, modifiers: Int = 0) { state?.browser?.sendMouseMove(x, y, modifiers) }
    fun sendMouseLeave(x: Int, y: Int) { state?.browser?.sendMouseLeave(x, y) }
    /**
     * clickCount defaults to 1; pass 2 with the same coordinates for a double click.
     */
    fun sendMouseClick(x: Int, y: Int, button: Int = MOUSE_BUTTON_LEFT, clickCount: Int = 1, modifiers: Int = 0) { state?.browser?.sendMouseClick(x, y, button, clickCount, modifiers) }
    /**
     * These helpers forward to the browser as is, without building on sendMouseClick here.
     */
    fun sendLeftClick(x: Int, y: Int) { state?.browser?.sendLeftClick(x, y) }
    fun sendRightClick(x: Int, y: Int) { state?.browser?.sendRightClick(x, y) }
    fun sendDoubleClick(x: Int, y: Int) { state?.browser?.sendDoubleClick(x, y) }
    fun sendMouseDown(x: Int, y: Int, button: Int = MOUSE_BUTTON_LEFT, modifiers: Int = 0) { state?.browser?.sendMouseDown(x, y, button, modifiers) }
    fun sendMouseUp(x: Int, y: Int, button: Int = MOUSE_BUTTON_LEFT, modifiers: Int = 0) { state?.browser?.sendMouseUp(x, y, button, modifiers) }
    fun sendMouseWheel(x: Int, y: Int, deltaX: Int, deltaY: Int, modifiers: Int = 0) { state?.browser?.sendMouseWheel(x, y, deltaX, deltaY, modifiers) }

    // --- Touch events (Android) ---
    fun sendTouchDown(x: Float, y: Float) { state?.browser?.sendTouchDown(x, y) }
    fun sendTouchMove(x: Float, y: Float) { state?.browser?.sendTouchMove(x, y) }
    fun sendTouchUp(x: Float, y: Float) { state?.browser?.sendTouchUp(x, y) }
    fun sendTap(x: Float, y: Float) { state?.browser?.sendTap(x, y) }
    /**
     * steps defaults to 10 and is passed through unchecked, so zero or negative values reach the
     * browser as is.
     */
    fun sendSwipe(x1: Float, y1: Float, x2: Float, y2: Float, steps: Int = 10) { state?.browser?.sendSwipe(x1, y1, x2, y2, steps) }

    // --- Interception ---
    fun setRequestInterceptor(interceptor: DraderixBrowser.RequestInterceptor?) { state?.browser?.setRequestInterceptor(interceptor) }
    /**
     * Passing null is forwarded, so the browser decides what clearing the handler means.
     */
    fun setPermissionHandler(handler: DraderixBrowser.PermissionHandler?) { state?.browser?.setPermissionHandler(handler) }

    /**
     * Set a content-setting [value] for [permission] on [requestingUrl].
     * See [DraderixBrowser.setContentSetting].
     */
    fun setContentSetting(requestingUrl: String, permission: Int, value: Int) {
        // The permission and value codes are passed through unchecked.
        state?.browser?.setContentSetting(requestingUrl, permission, value)
    }
    fun setSslErrorHandler(handler: DraderixBrowser.SslErrorHandler?) { state?.browser?.setSslErrorHandler(handler) }
    fun setHttpAuthHandler(handler: DraderixBrowser.HttpAuthHandler?) { state?.browser?.setHttpAuthHandler(handler) }
    fun setDeviceChooserHandler(handler: DraderixBrowser.DeviceChooserHandler?) { state?.browser?.setDeviceChooserHandler(handler) }

    /** Set the proxy by mode and server.
     *  @return success; false when no browser is attached */
    fun setProxy(mode: String, server: String?): Boolean = state?.browser?.setProxy(mode, server) ?: false
    /** Set proxy by full server string. */
    fun setProxy(server: String): Boolean = state?.browser?.setProxy(server) ?: false
    /**
     * Returns false both when no browser is attached and when the browser reports failure, so
     * callers cannot tell the two apart.
     */
    fun clearProxy(): Boolean = state?.browser?.clearProxy() ?: false

    /** Capture the current frame; [onBitmap] receives null when no browser is attached. */
    fun captureBitmap(onBitmap: (Bitmap?) -> Unit) {
        // Read the browser once so the null check and the call use the same instance, even if
        // state changes between them.
        val browser = state?.browser
        // The callback is always invoked, so callers waiting on a result never hang when nothing
        // is attached.
        if (browser == null) { onBitmap(null); return }
        browser.captureBitmap { bmp -> onBitmap(bmp) }
    }

    // --- Page navigation extras ---
    fun find(text: String, forward: Boolean = true, matchCase: Boolean = false, findNext: Boolean = false) { state?.browser?.find(text, forward, matchCase, findNext) }
    fun stopFinding(clearSelection: Boolean = true) { state?.browser?.stopFinding(clearSelection) }
    fun contextMenuCommand(commandId: Int) { state?.browser?.contextMenuCommand(commandId) }
    fun setDarkMode(dark: Boolean) { state?.browser?.setDarkMode(dark) }
    /** Enable/disable the system media session.
     *  See [DraderixBrowser.setMediaSessionEnabled]. */
    fun setMediaSessionEnabled(enabled: Boolean) { state?.browser?.setMediaSessionEnabled(enabled) }
    /** Optional [android.app.PendingIntent] opened from the media notification
     *  (null → no tap intent). */
    fun setMediaSessionActivity(activity: PendingIntent?) { state?.browser?.setMediaSessionActivity(activity) }
    /** Whether the page is currently playing audio. */
    fun isPlayingAudio(): Boolean = state?.browser?.isPlayingAudio() ?: false
    /** Forward the host's pause/resume to the browser. */
    fun onHostPause() { state?.browser?.onPause() }
    /**
     * Call in pairs with onHostPause from the host lifecycle; nothing here tracks whether a pause
     * came first.
     */
    fun onHostResume() { state?.browser?.onResume() }

    /** Suspend all media on the page. */
    fun suspendMedia() { state?.browser?.suspendMedia() }
    /** Resume media previously [suspendMedia]ed. */
    fun resumeMedia() { state?.browser?.resumeMedia() }

    // --- Audio mute + Page-Visibility ---
    /** Mute or unmute all audio output on the page.
     *  See [DraderixBrowser.setAudioMuted]. */
    fun setAudioMuted(muted: Boolean) { state?.browser?.setAudioMuted(muted) }
    /** Whether page audio is currently muted.
     *  See [DraderixBrowser.isAudioMuted]. */
    fun isAudioMuted(): Boolean = state?.browser?.isAudioMuted() ?: false
    /** Tell the page it is visible (`true`) or hidden (`false`).
     *  See [DraderixBrowser.setPageVisible]. */
    fun setPageVisible(visible: Boolean) { state?.browser?.setPageVisible(visible) }

    /** Stop all media on the page. */
    fun stopAllMedia() { state?.browser?.stopAllMedia() }

    /** Stop this view's media session.
     *  See [DraderixBrowser.stopMediaSession]. */
    fun stopMediaSession() { state?.browser?.stopMediaSession() }

    /**
     * Some constants exist only for callers to pass in, so nothing in this file reads them.
     */
    @Suppress("unused")
    companion object {
        /**
         * Button codes for the button parameter of the mouse methods; left is the default
         * everywhere a button is optional.
         */
        const val MOUSE_BUTTON_LEFT = 0
        const val MOUSE_BUTTON_MIDDLE = 1
        const val MOUSE_BUTTON_RIGHT = 2

        /** Modifier bitmask values. */
        const val MOUSE_MODIFIER_SHIFT = 1 shl 1
        /**
         * Combine with the other modifiers using or; passing 0 means no modifier.
         */
        const val MOUSE_MODIFIER_CTRL = 1 shl 2
        const val MOUSE_MODIFIER_ALT = 1 shl 3
    }
}
