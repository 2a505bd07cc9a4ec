/*
 * A plain stand-in for the maker's native browser engine, which cannot be had here and is not
 * rebuilt. It renders nothing and makes up no page content. It has only the members that the
 * library calls, keeps a list of the calls it received, keeps a back/forward history of its loads
 * and reports them through [DraderixBrowser.callback] as an engine does, and keeps cookies and the
 * mute state. Events that only a real engine produces (title, fullscreen, find results,
 * downloads, context menus, renderer death) reach the library when a caller invokes the stored
 * [DraderixBrowser.callback] or [DraderixBrowser.renderProcessTerminatedListener].
 */
package com.draderix

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import java.io.File
import java.io.IOException

class DraderixBrowser private constructor(activity: Activity, val incognito: Boolean) : View(activity) {
    interface Callback {
        fun onUrlChanged(url: String)
        fun onTitleChanged(title: String)
        fun onLoadingStateChanged(loading: Boolean, canGoBack: Boolean, canGoForward: Boolean)
        fun onFullscreenChanged(fullscreen: Boolean)
        fun onFindResult(activeMatch: Int, totalMatches: Int)
        fun onDownloadUpdated(name: String, path: String, percent: Int, complete: Boolean, canceled: Boolean)
        fun onContextMenu(menuItems: String, url: String)
    }

    interface CookieCallback {
        /** The cookies of a URL, as a Cookie header: `name=value; name2=value2`. */
        fun onCookies(cookies: String)
    }

    interface PdfCallback {
        fun onPdfPrinted(path: String, success: Boolean)
    }

    interface RequestInterceptor
    interface PermissionHandler
    interface SslErrorHandler
    interface HttpAuthHandler
    interface DeviceChooserHandler

    var callback: Callback? = null

    /** Receives the renderer's status code and error code when the renderer process dies. */
    var renderProcessTerminatedListener: ((Int, Int) -> Unit)? = null
        private set

    /** Each call received, as `name(arg, ...)`, in order. */
    val calls = mutableListOf<String>()

    private val history = mutableListOf<String>()
    private var index = -1
    private val cookies = mutableMapOf<String, MutableMap<String, String>>()
    private var muted = false

    private fun record(name: String, vararg args: Any?) {
        calls += args.joinToString(", ", "$name(", ")")
    }

    private fun load(url: String) {
        while (history.size > index + 1) history.removeAt(history.lastIndex)
        history += url
        index++
        report()
    }

    private fun report() {
        val canGoBack = index > 0
        val canGoForward = index < history.size - 1
        callback?.onLoadingStateChanged(true, canGoBack, canGoForward)
        callback?.onUrlChanged(history[index])
        callback?.onLoadingStateChanged(false, canGoBack, canGoForward)
    }

    fun setOnRenderProcessTerminatedListener(listener: (Int, Int) -> Unit) {
        renderProcessTerminatedListener = listener
    }

    fun loadUrl(url: String) { record("loadUrl", url); load(url) }
    fun loadHtml(html: String) { record("loadHtml", html); load("about:blank") }
    fun loadHtmlWithBaseUrl(html: String, baseUrl: String) { record("loadHtmlWithBaseUrl", html, baseUrl); load(baseUrl) }
    fun loadDataWithBaseUrl(baseUrl: String, data: String, mimeType: String, encoding: String, historyUrl: String) {
        record("loadDataWithBaseUrl", baseUrl, data, mimeType, encoding, historyUrl)
        load(historyUrl)
    }
    fun postUrl(url: String, postData: ByteArray) { record("postUrl", url, String(postData)); load(url) }
    fun stopLoading() { record("stopLoading") }
    fun reload() { record("reload"); if (index >= 0) report() }
    fun goBack() { record("goBack"); if (index > 0) { index--; report() } }
    fun goForward() { record("goForward"); if (index < history.size - 1) { index++; report() } }

    /** The history as its current index and its URLs, one a line. */
    fun serializeNavigationState(): ByteArray = (listOf(index.toString()) + history).joinToString("\n").toByteArray()

    fun restoreNavigationState(state: ByteArray) {
        record("restoreNavigationState")
        val lines = String(state).split("\n")
        history.clear()
        history += lines.drop(1)
        index = lines[0].toInt()
        if (index >= 0) report()
    }

    fun setPullToRefreshEnabled(enabled: Boolean) = record("setPullToRefreshEnabled", enabled)
    fun evaluateJavaScript(script: String) = record("evaluateJavaScript", script)

    fun setCookie(url: String, name: String, value: String) = setCookie(url, name, value, false, false, 0)
    fun setCookie(url: String, name: String, value: String, secure: Boolean, httpOnly: Boolean, sameSite: Int) {
        record("setCookie", url, name, value, secure, httpOnly, sameSite)
        cookies.getOrPut(url) { linkedMapOf() }[name] = value
    }
    fun getCookies(url: String, callback: CookieCallback) {
        record("getCookies", url)
        callback.onCookies(cookies[url].orEmpty().entries.joinToString("; ") { "${it.key}=${it.value}" })
    }
    fun deleteCookies(url: String, name: String?) {
        record("deleteCookies", url, name)
        if (name == null) cookies.remove(url) else cookies[url]?.remove(name)
    }
    fun flushCookies() = record("flushCookies")
    fun clearCache() = record("clearCache")

    /** Writes a PDF of one blank page of this view's size: the stand-in renders nothing. */
    fun printToPdf(filePath: String, callback: PdfCallback) {
        record("printToPdf", filePath)
        val page = "1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj 2 0 obj <</Type /Pages /Kids [3 0 R] /Count 1>> endobj " +
            "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height]>> endobj"
        val written = try { File(filePath).writeText("%PDF-1.4\n$page\ntrailer <</Root 1 0 R>>\n%%EOF\n"); true } catch (e: IOException) { false }
        callback.onPdfPrinted(filePath, written)
    }

    fun setUserAgentOverride(userAgent: String) = record("setUserAgentOverride", userAgent)
    fun setJavaScriptEnabled(enabled: Boolean) = record("setJavaScriptEnabled", enabled)
    fun setZoomLevel(zoomLevel: Double) = record("setZoomLevel", zoomLevel)
    fun setPinchToZoomEnabled(enabled: Boolean) = record("setPinchToZoomEnabled", enabled)
    fun setDarkMode(dark: Boolean) = record("setDarkMode", dark)

    fun sendMouseMove(x: Int, y: Int, modifiers: Int) = record("sendMouseMove", x, y, modifiers)
    fun sendMouseLeave(x: Int, y: Int) = record("sendMouseLeave", x, y)
    fun sendMouseClick(x: Int, y: Int, button: Int, clickCount: Int, modifiers: Int) = record("sendMouseClick", x, y, button, clickCount, modifiers)
    fun sendLeftClick(x: Int, y: Int) = record("sendLeftClick", x, y)
    fun sendRightClick(x: Int, y: Int) = record("sendRightClick", x, y)
    fun sendDoubleClick(x: Int, y: Int) = record("sendDoubleClick", x, y)
    fun sendMouseDown(x: Int, y: Int, button: Int, modifiers: Int) = record("sendMouseDown", x, y, button, modifiers)
    fun sendMouseUp(x: Int, y: Int, button: Int, modifiers: Int) = record("sendMouseUp", x, y, button, modifiers)
    fun sendMouseWheel(x: Int, y: Int, deltaX: Int, deltaY: Int, modifiers: Int) = record("sendMouseWheel", x, y, deltaX, deltaY, modifiers)
    fun sendTouchDown(x: Float, y: Float) = record("sendTouchDown", x, y)
    fun sendTouchMove(x: Float, y: Float) = record("sendTouchMove", x, y)
    fun sendTouchUp(x: Float, y: Float) = record("sendTouchUp", x, y)
    fun sendTap(x: Float, y: Float) = record("sendTap", x, y)
    fun sendSwipe(x1: Float, y1: Float, x2: Float, y2: Float, steps: Int) = record("sendSwipe", x1, y1, x2, y2, steps)

    fun setRequestInterceptor(interceptor: RequestInterceptor?) = record("setRequestInterceptor", interceptor)
    fun setPermissionHandler(handler: PermissionHandler?) = record("setPermissionHandler", handler)
    fun setContentSetting(requestingUrl: String, permission: Int, value: Int) = record("setContentSetting", requestingUrl, permission, value)
    fun setSslErrorHandler(handler: SslErrorHandler?) = record("setSslErrorHandler", handler)
    fun setHttpAuthHandler(handler: HttpAuthHandler?) = record("setHttpAuthHandler", handler)
    fun setDeviceChooserHandler(handler: DeviceChooserHandler?) = record("setDeviceChooserHandler", handler)

    fun setProxy(mode: String, server: String?): Boolean { record("setProxy", mode, server); return true }
    fun setProxy(server: String): Boolean { record("setProxy", server); return true }
    fun clearProxy(): Boolean { record("clearProxy"); return true }

    fun captureBitmap(callback: (Bitmap?) -> Unit) {
        record("captureBitmap")
        callback(Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
    }

    fun find(text: String, forward: Boolean, matchCase: Boolean, findNext: Boolean) = record("find", text, forward, matchCase, findNext)
    fun stopFinding(clearSelection: Boolean) = record("stopFinding", clearSelection)
    fun contextMenuCommand(commandId: Int) = record("contextMenuCommand", commandId)

    fun setMediaSessionEnabled(enabled: Boolean) = record("setMediaSessionEnabled", enabled)
    fun setMediaSessionActivity(activity: PendingIntent?) = record("setMediaSessionActivity", activity)
    /** Plays nothing, since it loads nothing. */
    fun isPlayingAudio(): Boolean { record("isPlayingAudio"); return false }
    fun onPause() = record("onPause")
    fun onResume() = record("onResume")
    fun suspendMedia() = record("suspendMedia")
    fun resumeMedia() = record("resumeMedia")
    fun setAudioMuted(muted: Boolean) { record("setAudioMuted", muted); this.muted = muted }
    fun isAudioMuted(): Boolean = muted
    fun setPageVisible(visible: Boolean) = record("setPageVisible", visible)
    fun stopAllMedia() = record("stopAllMedia")
    fun stopMediaSession() = record("stopMediaSession")

    /**
     * Consumes a result that carries data, as a file chooser's does. The engine is built against
     * the public SDK; the android-all jar compiled against here also has View's hidden method of
     * the same parameters, which this one does not override.
     */
    @Suppress("VIRTUAL_MEMBER_HIDDEN")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        record("onActivityResult", requestCode, resultCode)
        return data != null
    }

    fun close() = record("close")

    companion object {
        /** How often [reapUnusedRenderers] was called. */
        var rendererReaps = 0
            private set

        fun createWithSurface(activity: Activity, incognito: Boolean): DraderixBrowser = DraderixBrowser(activity, incognito)

        fun reapUnusedRenderers() { rendererReaps++ }
    }
}
