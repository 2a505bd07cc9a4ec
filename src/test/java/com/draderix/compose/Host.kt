package com.draderix.compose

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Advancing the clock by 100 ms also runs work posted with a short delay, not only work that is
 * already due.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/**
 * Runs under Robolectric and drains the main looper after each test: Compose's dispatcher outlives
 * a test, and a dispatch of it that the looper drops between tests would stall every later one.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ComposeTest {
    @After
    fun drain() = idle()
}

/** A started activity whose setContent shows [content], as an app's does. */
internal fun host(content: @Composable () -> Unit): ActivityController<ComponentActivity> =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().also {
        // Idling lets the composition and its effects run before the caller reads any state.
        it.get().setContent(content = content)
        idle()
    }

/** A page that a [DraderixView] shows, driven by its [navigator]. */
internal class Shown(url: String = "https://a.test/", navigationState: ByteArray? = null) {
    val state = DraderixViewState(url, navigationState)
    val navigator = DraderixNavigator()
    val activity = host { DraderixView(state, navigator = navigator) }
    /**
     * The getter reads state.browser on each use, so it fails if the browser is not yet created or
     * is already closed.
     */
    val browser get() = state.browser!!

    /** The calls that reached the browser since the last look. */
    private var seen = 0
    /**
     * Moving seen to the current size means the next look returns only later calls.
     */
    fun newCalls(): List<String> = browser.calls.drop(seen).also { seen = browser.calls.size }
}
