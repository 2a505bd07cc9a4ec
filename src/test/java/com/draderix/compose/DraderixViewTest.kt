/*
 * Checks that DraderixView puts the state's browser in the window and attaches the navigator only
 * while it is shown. It also applies each background media policy to its activity's lifecycle
 * events and checks the resulting browser calls.
 */
package com.draderix.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DraderixViewTest : ComposeTest() {
    @Test
    fun showsTheBrowserAndAttachesTheNavigatorWhileShown() {
        val state = DraderixViewState("https://a.test/")
        val navigator = DraderixNavigator()
        var shown by mutableStateOf(true)
        host { if (shown) DraderixView(state, navigator = navigator) }
        val browser = state.browser!!
        assertTrue(browser.isAttachedToWindow)
        assertEquals("https://a.test/", state.lastLoadedUrl)
        navigator.loadUrl("https://b.test/")
        assertTrue(navigator.canGoBack)

        shown = false
        idle()
        // Once the view is gone, the navigator is detached: this load never reaches the browser
        // and canGoBack answers false, so the log stops at b.test.
        navigator.loadUrl("https://c.test/")
        assertFalse(navigator.canGoBack)
        assertEquals(listOf("loadUrl(https://a.test/)", "loadUrl(https://b.test/)"), browser.calls)
    }

    @Test
    fun appliesTheBackgroundMediaPolicy() {
        val suspendResume = listOf("suspendMedia()", "resumeMedia()")
        val expected = mapOf(
            BackgroundMediaPolicy.PAUSE_ON_STOP to suspendResume,
            BackgroundMediaPolicy.PAUSE_ON_PAUSE to suspendResume + suspendResume,
            BackgroundMediaPolicy.MUTE_ON_STOP to listOf("setAudioMuted(true)", "setAudioMuted(false)"),
            BackgroundMediaPolicy.NONE to emptyList(),
        )
        for ((policy, calls) in expected) {
            val state = DraderixViewState("https://a.test/")
            val activity = host { DraderixView(state, backgroundMediaPolicy = policy) }
            // With pause, resume, pause, stop, start, resume, the stop policies act once on the
            // stop/start pair, PAUSE_ON_PAUSE acts on both pause/resume pairs, and NONE never
            // acts.
            activity.pause().resume().pause().stop().start().resume()
            // drop(1) skips the page's first loadUrl.
            assertEquals(policy.name, calls, state.browser!!.calls.drop(1))
        }
    }
}
