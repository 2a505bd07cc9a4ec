/*
 * Checks that a view state mirrors its browser's reports as readable properties. It also checks
 * that the state maps renderer deaths, restores saved history in place of loading, forwards
 * activity results only while a browser exists, and closes its browser once. Events that the
 * browser does not produce from its history, such as titles or downloads, are fed by calling its
 * stored callback and listener directly.
 */
package com.draderix.compose

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DraderixViewStateTest : ComposeTest() {
    @Test
    fun followsThePageAsState() {
        val page = Shown()
        val state = page.state
        assertEquals("https://a.test/", state.lastLoadedUrl)
        page.navigator.loadUrl("https://b.test/")
        page.navigator.navigateBack()
        assertFalse(state.canGoBack)
        assertTrue(state.canGoForward)
        assertFalse(state.isLoading)

        // A report made by hand overrides what the history reported, so the flags follow the last
        // report and not the actual history.
        val callback = page.browser.callback!!
        callback.onLoadingStateChanged(true, true, false)
        assertTrue(state.isLoading)
        assertTrue(state.canGoBack)
        assertFalse(state.canGoForward)
        callback.onTitleChanged("A")
        callback.onFullscreenChanged(true)
        callback.onFindResult(2, 5)
        callback.onDownloadUpdated("f.zip", "/d/f.zip", 40, false, false)
        callback.onContextMenu("copy", "https://a.test/x")
        assertEquals("A", state.pageTitle)
        assertTrue(state.isFullscreen)
        assertEquals(2 to 5, state.findActiveMatch to state.findMatchCount)
        assertEquals(DownloadInfo("f.zip", "/d/f.zip", 40, false, false), state.lastDownload)
        assertEquals(ContextMenuInfo("copy", "https://a.test/x"), state.contextMenu)
    }

    @Test
    fun mapsRendererTerminationAndClearsItOnTheNextLoad() {
        val page = Shown()
        val died = page.browser.renderProcessTerminatedListener!!
        // Status codes 0 through 4 are expected to map, in order, onto RendererStatus.entries, and
        // the error code is kept as given.
        val statuses = (0..4).map { died(it, 9); page.state.rendererTermination!!.status }
        assertEquals(RendererStatus.entries, statuses)
        assertEquals(9, page.state.rendererTermination!!.errorCode)
        // reload makes the browser report its page again, after which the termination is expected
        // to be cleared.
        page.navigator.reload()
        assertNull(page.state.rendererTermination)
    }

    @Test
    fun restoresASavedTabInsteadOfLoading() {
        val first = Shown()
        first.navigator.loadUrl("https://b.test/")
        // With saved history the given URL c.test is never loaded: the only call is
        // restoreNavigationState, and b.test becomes current with a.test behind it.
        val restored = Shown("https://c.test/", first.navigator.serializeNavigationState())
        assertEquals(listOf("restoreNavigationState()"), restored.browser.calls)
        assertEquals("https://b.test/", restored.state.lastLoadedUrl)
        assertTrue(restored.state.canGoBack)
    }

    @Test
    fun forwardsActivityResultsWhileItHasABrowser() {
        val state = DraderixViewState("https://a.test/")
        // Without a browser the result is not consumed; with one, the browser answers true only
        // when data is present, and after close it is false again.
        assertFalse(state.onActivityResult(1, -1, Intent()))
        state.getOrCreateBrowser(host {}.get())
        assertTrue(state.onActivityResult(1, -1, Intent()))
        assertFalse(state.onActivityResult(1, 0, null))
        state.close()
        assertFalse(state.onActivityResult(1, -1, Intent()))
    }

    @Test
    fun closesTheBrowserOnceWhenForgottenOrClosed() {
        var shown by mutableStateOf(true)
        lateinit var state: DraderixViewState
        host { if (shown) DraderixView(rememberDraderixViewState("https://a.test/").also { state = it }) }
        val browser = state.browser!!
        // Leaving the composition closes the browser, and the later close must not close it a
        // second time.
        shown = false
        idle()
        state.close()
        assertNull(state.browser)
        assertEquals(1, browser.calls.count { it == "close()" })
        // Shown anew, a state kept elsewhere gets a fresh browser, and closes that one too.
        host { DraderixView(state) }
        val fresh = state.browser!!
        state.close()
        assertEquals(listOf("loadUrl(https://a.test/)", "close()"), fresh.calls)
    }

    @Test
    fun remembersStateAndNavigatorUntilTheirKeysChange() {
        var url by mutableStateOf("https://a.test/")
        var incognito by mutableStateOf(false)
        var tick by mutableStateOf(0)
        val states = mutableListOf<DraderixViewState>()
        val navigators = mutableListOf<DraderixNavigator>()
        host {
            // tick is read so that bumping it recomposes the block without changing any remember
            // key.
            tick.let {
                val state = rememberDraderixViewState(url, incognito)
                states += state
                navigators += rememberDraderixNavigator()
                DraderixView(state)
            }
        }
        tick++
        idle()
        // A plain recomposition keeps the same state; changing url and then incognito each make a
        // new state, the last with an incognito browser, while the navigator survives all three.
        assertSame(states[0], states[1])
        url = "https://b.test/"
        idle()
        incognito = true
        idle()
        assertEquals(3, states.distinct().size)
        assertTrue(states.last().browser!!.incognito)
        assertEquals(1, navigators.distinct().size)
    }
}
