/*
 * Drives a navigator attached to a shown page and compares, in order and with their arguments, the
 * browser calls that each group of navigator calls produced. The expected strings therefore pin
 * down the defaults the navigator fills in, such as the MIME type and encoding of
 * loadDataWithBaseUrl, the cookie flags, the mouse button and modifiers, and the swipe step count.
 * The last test covers a navigator that was never attached, which must answer false or null
 * instead of failing.
 */
package com.draderix.compose

import android.graphics.Bitmap
import com.draderix.DraderixBrowser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DraderixNavigatorTest : ComposeTest() {
    /**
     * newCalls is called once here so that the page's first loadUrl is skipped, and each expect
     * sees only the calls it caused.
     */
    private val page = Shown().also { it.newCalls() }
    private val navigator = page.navigator

    /** Drives the shown page's navigator and checks the calls that reached the browser. */
    private fun expect(calls: String, drive: DraderixNavigator.() -> Unit) {
        navigator.drive()
        // Each call is logged as name(arg, ...), so joining the list with "; " gives one string to
        // compare.
        assertEquals(calls, page.newCalls().joinToString("; "))
    }

    @Test
    fun navigates() {
        // navigateBack and navigateForward reach the browser as goBack and goForward,
        // loadDataWithBaseUrl passes its base URL again as the history URL, and postUrl's body is
        // logged decoded.
        expect(
            "loadHtml(<p>); loadHtmlWithBaseUrl(<p>, https://b.test/); " +
                "loadDataWithBaseUrl(https://c.test/, <p>, text/html, utf-8, https://c.test/); postUrl(https://d.test/, q=1); " +
                "stopLoading(); reload(); goBack(); goForward()",
        ) {
            loadHtml("<p>")
            loadHtmlWithBaseUrl("<p>", "https://b.test/")
            loadDataWithBaseUrl("https://c.test/", "<p>")
            postUrl("https://d.test/", "q=1".toByteArray())
            stopLoading()
            reload()
            navigateBack()
            navigateForward()
        }
        // postUrl was the last load, and goBack followed by goForward returns to it, so back is
        // still possible and forward is not.
        assertEquals("https://d.test/", page.state.lastLoadedUrl)
        assertTrue(navigator.canGoBack)
        assertFalse(navigator.canGoForward)
    }

    @Test
    fun keepsCookiesAndCache() {
        val read = mutableListOf<String>()
        val callback = object : DraderixBrowser.CookieCallback {
            override fun onCookies(cookies: String) { read += cookies }
        }
        // The three-argument setCookie expands to secure false, httpOnly false and sameSite 0;
        // secure = true changes only that flag.
        expect("setCookie(https://a.test/, a, 1, false, false, 0); setCookie(https://a.test/, b, 2, true, false, 0); getCookies(https://a.test/)") {
            setCookie("https://a.test/", "a", "1")
            setCookie("https://a.test/", "b", "2", secure = true)
            getCookies("https://a.test/", callback)
        }
        // deleteCookies without a name reaches the browser with null, which drops every cookie of
        // the URL.
        expect("deleteCookies(https://a.test/, a); getCookies(https://a.test/); deleteCookies(https://a.test/, null); getCookies(https://a.test/); flushCookies(); clearCache()") {
            deleteCookies("https://a.test/", "a")
            getCookies("https://a.test/", callback)
            deleteCookies("https://a.test/")
            getCookies("https://a.test/", callback)
            flushCookies()
            clearCache()
        }
        // Cookies come back in the order they were set: "a=1; b=2", then "b=2" after deleting a,
        // then an empty string after deleting all.
        assertEquals(listOf("a=1; b=2", "b=2", ""), read)
    }

    @Test
    fun printsAndCaptures() {
        val file = File.createTempFile("page", ".pdf")
        var printed: Pair<String, Boolean>? = null
        // The print callback receives the path and whether the file was written; a temp file's
        // path is writable, so success is true.
        navigator.printToPdf(
            file.path,
            object : DraderixBrowser.PdfCallback {
                override fun onPdfPrinted(path: String, success: Boolean) { printed = path to success }
            },
        )
        assertEquals(file.path to true, printed)
        var bitmap: Bitmap? = null
        // captureBitmap hands a non-null bitmap to its lambda while attached; the browser raises
        // width and height to at least one, so a view that was never laid out still yields a
        // bitmap.
        navigator.captureBitmap { bitmap = it }
        assertNotNull(bitmap)
    }

    /**
     * Each setter passes its value straight through, one browser call per navigator call.
     */
    @Test
    fun appliesPageSettings() = expect(
        "setUserAgentOverride(UA); setJavaScriptEnabled(false); setZoomLevel(1.5); " +
            "setPinchToZoomEnabled(false); setPullToRefreshEnabled(true); setDarkMode(true)",
    ) {
        setUserAgentOverride("UA")
        setJavaScriptEnabled(false)
        setZoomLevel(1.5)
        setPinchToZoomEnabled(false)
        setPullToRefreshEnabled(true)
        setDarkMode(true)
    }

    /**
     * Omitted arguments default to 0 for modifiers and button, 1 for the click count and 10 for
     * the swipe steps; MOUSE_BUTTON_RIGHT and MOUSE_MODIFIER_SHIFT both appear as 2 in
     * sendMouseUp.
     */
    @Test
    fun forwardsInputWithItsDefaults() = expect(
        "sendMouseMove(1, 2, 0); sendMouseLeave(1, 2); sendMouseClick(1, 2, 0, 1, 0); sendMouseDown(1, 2, 0, 0); " +
            "sendMouseUp(1, 2, 2, 2); sendMouseWheel(1, 2, 0, -3, 0); sendLeftClick(1, 2); sendRightClick(1, 2); " +
            "sendDoubleClick(1, 2); sendTouchDown(1.0, 2.0); sendTouchMove(1.0, 3.0); sendTouchUp(1.0, 3.0); " +
            "sendTap(1.0, 2.0); sendSwipe(0.0, 0.0, 5.0, 5.0, 10)",
    ) {
        sendMouseMove(1, 2)
        sendMouseLeave(1, 2)
        sendMouseClick(1, 2)
        sendMouseDown(1, 2)
        sendMouseUp(1, 2, DraderixNavigator.MOUSE_BUTTON_RIGHT, DraderixNavigator.MOUSE_MODIFIER_SHIFT)
        sendMouseWheel(1, 2, 0, -3)
        sendLeftClick(1, 2)
        sendRightClick(1, 2)
        sendDoubleClick(1, 2)
        sendTouchDown(1f, 2f)
        sendTouchMove(1f, 3f)
        sendTouchUp(1f, 3f)
        sendTap(1f, 2f)
        sendSwipe(0f, 0f, 5f, 5f)
    }

    @Test
    fun passesHandlersAndProxyOn() {
        // The interceptor's toString appears in the expected string, so this very object must
        // reach the browser.
        val interceptor = object : DraderixBrowser.RequestInterceptor {}
        expect(
            "setRequestInterceptor($interceptor); setPermissionHandler(null); setContentSetting(https://a.test/, 1, 2); " +
                "setSslErrorHandler(null); setHttpAuthHandler(null); setDeviceChooserHandler(null); " +
                "setProxy(fixed_servers, localhost:8080); setProxy(localhost:8080); clearProxy()",
        ) {
            setRequestInterceptor(interceptor)
            setPermissionHandler(null)
            setContentSetting("https://a.test/", 1, 2)
            setSslErrorHandler(null)
            setHttpAuthHandler(null)
            setDeviceChooserHandler(null)
            // Both setProxy forms and clearProxy return the browser's answer, which is true here.
            assertTrue(setProxy("fixed_servers", "localhost:8080") && setProxy("localhost:8080") && clearProxy())
        }
    }

    /**
     * find defaults to forward, no case match and no findNext; stopFinding clears the selection by
     * default.
     */
    @Test
    fun findsInPage() = expect("find(x, true, false, false); find(x, false, false, true); stopFinding(true); contextMenuCommand(3)") {
        find("x")
        find("x", forward = false, findNext = true)
        stopFinding()
        contextMenuCommand(3)
    }

    @Test
    fun controlsMedia() = expect(
        "setMediaSessionEnabled(true); setMediaSessionActivity(null); suspendMedia(); resumeMedia(); setAudioMuted(true); " +
            "setPageVisible(false); stopAllMedia(); stopMediaSession(); onPause(); onResume(); isPlayingAudio()",
    ) {
        setMediaSessionEnabled(true)
        setMediaSessionActivity(null)
        suspendMedia()
        resumeMedia()
        setAudioMuted(true)
        setPageVisible(false)
        stopAllMedia()
        stopMediaSession()
        // onHostPause and onHostResume reach the browser as onPause and onResume.
        onHostPause()
        onHostResume()
        // isAudioMuted reads back the mute set above and is not logged, which is why the expected
        // calls end with isPlayingAudio.
        assertTrue(isAudioMuted())
        assertFalse(isPlayingAudio())
    }

    @Test
    fun answersFalseOrNullWhileDetached() {
        // This navigator was never given a state: the load is dropped, every query answers false
        // or null, and captureBitmap still calls back, with null.
        val detached = DraderixNavigator()
        detached.loadUrl("https://b.test/")
        assertNull(detached.serializeNavigationState())
        assertFalse(detached.canGoBack || detached.canGoForward || detached.isPlayingAudio() || detached.isAudioMuted())
        assertFalse(detached.setProxy("m", null) || detached.setProxy("p") || detached.clearProxy())
        var delivered = false
        detached.captureBitmap { delivered = it == null }
        assertTrue(delivered)
    }
}
