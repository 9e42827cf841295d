/*
 * Plays a bundled intro clip full screen and calls onReady when it ends, when playback fails, or
 * on any key press or click. One ExoPlayer is remembered for the composition. A disposable effect
 * attaches the listener, loads and starts the clip, and on leaving removes the listener and
 * releases the player. The box asks for focus at launch so that remote keys reach its key handler.
 */
package com.galvilio.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.galvilio.iptv.player.VideoPlayer

/** Plays the intro clip (raw/intro); onReady when it ends, fails, or on any key or click. */
@Composable
fun Splash(onReady: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps this one player across recompositions, and only the onDispose below releases
    // it, so the player lives as long as this composable.
    val exo = remember { ExoPlayer.Builder(ctx).build() }
    val focus = remember { FocusRequester() }
    DisposableEffect(exo) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) onReady() }
            override fun onPlayerError(error: PlaybackException) { onReady() }
        }
        exo.addListener(listener)
        // The android.resource URI names the raw clip by package name and resource id.
        exo.setMediaItem(MediaItem.fromUri("android.resource://${ctx.packageName}/${R.raw.intro}"))
        exo.prepare()
        exo.playWhenReady = true
        // This runs when the composable leaves, or when exo changes, which cannot happen while it
        // is remembered. The listener is removed before release.
        onDispose { exo.removeListener(listener); exo.release() }
    }
    // requestFocus throws IllegalStateException when the requester is not attached yet;
    // runCatching drops that, so a missed focus does not crash the splash.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // onKeyEvent returns true for every key event, down and up, so each one is consumed here.
    // focusable after focusRequester lets the box take that focus.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focus).onKeyEvent { onReady(); true }.focusable()
            .clickable { onReady() }
    ) {
        VideoPlayer(exo, Modifier.fillMaxSize())
    }
}
