package com.draderix.compose

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Shows the browser of [state], creating it on first use (which loads
 * [DraderixViewState.initialUrl], or restores [DraderixViewState.navigationState]).
 *
 * While shown, [navigator] drives [state]; it is detached again when the view leaves the
 * composition. The browser itself is closed by [state], when the state is forgotten.
 *
 * @param backgroundMediaPolicy What happens to the page's media when the hosting lifecycle
 *        stops or pauses.
 */
@Composable
public fun DraderixView(
    state: DraderixViewState,
    modifier: Modifier = Modifier,
    navigator: DraderixNavigator = rememberDraderixNavigator(),
    backgroundMediaPolicy: BackgroundMediaPolicy = BackgroundMediaPolicy.PAUSE_ON_STOP,
) {
    // The cast throws when the composition's context is not an Activity itself, for example when
    // it is wrapped in a ContextWrapper.
    val activity = LocalContext.current as Activity
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on state gives a new state a new AndroidView, so the factory runs again instead of
    // keeping the previous state's browser.
    key(state) {
        AndroidView(
            factory = {
                // A pooled tab's browser may still sit in the view that showed it before.
                state.getOrCreateBrowser(activity).also { (it.parent as? ViewGroup)?.removeView(it) }
            },
            modifier = modifier,
        )
    }

    // When the state or the navigator changes, onDispose detaches the old navigator before the new
    // pair is attached.
    DisposableEffect(state, navigator) {
        navigator.state = state
        onDispose { navigator.state = null }
    }

    // PAUSE_ON_STOP and MUTE_ON_STOP both use stop and start. NONE gives null events, which no
    // lifecycle event equals, so that observer never acts.
    DisposableEffect(lifecycle, state, backgroundMediaPolicy) {
        val (background, foreground) = when (backgroundMediaPolicy) {
            BackgroundMediaPolicy.PAUSE_ON_PAUSE -> Lifecycle.Event.ON_PAUSE to Lifecycle.Event.ON_RESUME
            BackgroundMediaPolicy.NONE -> null to null
            else -> Lifecycle.Event.ON_STOP to Lifecycle.Event.ON_START
        }
        // MUTE_ON_STOP mutes the audio instead of suspending media, so playback keeps going
        // silently.
        val mute = backgroundMediaPolicy == BackgroundMediaPolicy.MUTE_ON_STOP
        // Registering replays the events up to the current one: only media this observer
        // suspended or muted is resumed or unmuted.
        var suspended = false
        val observer = LifecycleEventObserver { _, event ->
            val browser = state.browser ?: return@LifecycleEventObserver
            // A repeated background event suspends again. Only one foreground event is needed to
            // resume.
            if (event == background) {
                suspended = true
                if (mute) browser.setAudioMuted(true) else browser.suspendMedia()
            } else if (event == foreground && suspended) {
                suspended = false
                if (mute) browser.setAudioMuted(false) else browser.resumeMedia()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
}
