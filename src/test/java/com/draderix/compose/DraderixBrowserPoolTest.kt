/*
 * Checks the tab pool against a shown activity. Each opened key gets a state whose browser is
 * created at once. The assertions fix how many tabs stay alive, which tab is closed when the limit
 * is passed, and what happens when the remembered pool is recreated or forgotten.
 */
package com.draderix.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.draderix.DraderixBrowser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class DraderixBrowserPoolTest : ComposeTest() {
    private val activity = host {}.get()

    private fun DraderixBrowserPool.open(key: String) =
        stateFor(key, "https://$key.test/").also { it.getOrCreateBrowser(activity) }

    @Test
    fun keepsTabsAndClosesTheLeastRecentlyUsed() {
        val pool = DraderixBrowserPool(2)
        val a = pool.open("a")
        val b = pool.open("b")
        // Asking for a known key returns the same state whatever URL is passed, and it counts as a
        // use: after opening "c", "b" and not "a" is the one closed.
        assertSame(a, pool.stateFor("a", "https://other.test/"))
        val reaps = DraderixBrowser.rendererReaps
        val browserB = b.browser!!
        pool.open("c")
        assertEquals(2, pool.size)
        assertNull(b.browser)
        assertEquals("close()", browserB.calls.last())
        // Closing an evicted tab is expected to reap unused renderers exactly once.
        assertEquals(reaps + 1, DraderixBrowser.rendererReaps)

        val c = pool.stateFor("c", "https://c.test/")
        // Evicting an unknown key changes nothing; evicting "c" leaves one tab and drops its
        // browser.
        pool.evict("x")
        pool.evict("c")
        assertEquals(1, pool.size)
        assertNull(c.browser)
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesAPoolOfNoTabs() {
        DraderixBrowserPool(0)
    }

    @Test
    fun isRecreatedWithItsLimitAndClosesAllWhenForgotten() {
        // A new limit makes the composable remember a new pool, and the old pool's tab loses its
        // browser.
        var maxAlive by mutableStateOf(2)
        var shown by mutableStateOf(true)
        val pools = mutableListOf<DraderixBrowserPool>()
        host { if (shown) pools += rememberDraderixBrowserPool(maxAlive) }
        val tab = pools.last().open("a")
        maxAlive = 3
        idle()
        assertNull(tab.browser)
        val last = pools.last().open("b")
        shown = false
        idle()
        // Two pools were remembered, one for each limit, and forgetting the composable closed the
        // second pool's tab too.
        assertEquals(2, pools.distinct().size)
        assertNull(last.browser)
    }
}
