/*
 * Full-screen playback over the sections: the player from the view model fills the screen, and a
 * panel at the bottom shows the title, live or replay state, stream details, channel zapping,
 * track choices and player options. The view model owns the player, the URL and the resume point.
 * This code loads vm.playUrl, listens to the player for tracks and readiness, and polls the
 * position during catch-up. SleepTimer stops playback at a deadline, and PlayerOptions writes the
 * subtitle size and picture format back through the view model.
 */
package com.galvilio.iptv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import coil.compose.AsyncImage
import com.galvilio.iptv.player.PlaybackInfo
import com.galvilio.iptv.player.TrackChoice
import com.galvilio.iptv.player.VideoPlayer
import kotlinx.coroutines.delay

// The fullscreen player over the sections.

@Composable
internal fun FullscreenPlayer(vm: AppViewModel) {
    val p = vm.player
    var info by remember { mutableStateOf(PlaybackInfo()) }
    // Starts from the player's current tracks, so the choices show before the first
    // onTracksChanged; with no player it starts from Tracks.EMPTY.
    var tracks by remember { mutableStateOf(p?.currentTracks ?: Tracks.EMPTY) }
    var posMs by remember { mutableStateOf(0L) }
    // Reloads each time playUrl changes, null included.
    LaunchedEffect(vm.playUrl) { vm.loadUrl(vm.playUrl) }
    // Back closes the player instead of leaving the screen.
    BackHandler { vm.closeFullscreen() }
    // Keyed on the player, so if vm.player changes, the listener moves from the old player to the
    // new one.
    DisposableEffect(p) {
        val l = object : Player.Listener {
            override fun onTracksChanged(t: Tracks) { tracks = t }
            // The resume point is sought once playback has started, then forgotten.
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY && vm.pendingSeekMs > 0) { p?.seekTo(vm.pendingSeekMs); vm.pendingSeekMs = 0 }
            }
        }
        p?.addListener(l)
        onDispose { p?.removeListener(l) }
    }
    // The effect restarts on each change of catchupActive and polls once a second only while it is
    // true; otherwise posMs keeps its last value.
    LaunchedEffect(vm.catchupActive) { while (vm.catchupActive) { posMs = p?.currentPosition ?: 0L; delay(1000) } }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The block sets the view's resize mode and scales the default subtitle size by
        // vm.subtitleScale, so 1.25 gives 1.25 times the default fraction. The trailing lambda
        // keeps the latest PlaybackInfo.
        VideoPlayer(p, Modifier.fillMaxSize(), {
            resizeMode = vm.resizeMode
            subtitleView?.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * vm.subtitleScale)
        }) { info = it }
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0xB0000000)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AsyncImage(model = vm.fsLogo, contentDescription = null, modifier = Modifier.size(40.dp))
                Text(vm.fsTitle, color = IptvColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // EN DIRECT shows only for a live stream that is not in replay.
                if (vm.fsLive && !vm.catchupActive) Text("EN DIRECT", color = IptvColors.liveRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                if (vm.reconnecting) Text("Reconnexion…", color = IptvColors.accentGlow, fontSize = 12.sp)
            }
            // Example: posMs 125,000 shows "2:05".
            if (vm.catchupActive) Text("Replay : ${vm.catchupTitle}  ${clock(posMs)} / ${clock(vm.catchupDurMs)}",
                color = IptvColors.textSecondary, fontSize = 12.sp)
            // Shown once a height or a video codec is known. Parts that are unknown or empty are
            // dropped, e.g. "1920×1080 · 25 i/s" followed by the codec names.
            if (info.height > 0 || info.videoCodec.isNotEmpty()) Text(
                listOfNotNull("${info.width}×${info.height}".takeIf { info.height > 0 },
                    "%.0f i/s".format(info.fps).takeIf { info.fps > 0 }, info.videoCodec, info.audioCodec)
                    .filter { it.isNotEmpty() }.joinToString(" · "),
                color = IptvColors.textSecondary, fontSize = 11.sp)
            if (vm.fsLive && !vm.catchupActive) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Among the favourites (wrapping) when the channel is one of them, else along its category.
                val step: (Int) -> Unit = { d -> if (vm.isFavoriteChannel(vm.playingChannel?.streamId)) vm.fullscreenChannelStep(d) else { vm.channelStep(d); vm.openFullscreenLive() } }
                Chip("▲ Chaîne") { step(-1) }
                Chip("▼ Chaîne") { step(1) }
                // Shown only once a previous channel is known.
                if (vm.lastChannel != null) Chip("↺ Chaîne précédente") { vm.zapBack() }
            }
            // Both choices read the latest tracks and act on the same player.
            TrackChoice("Audio", tracks, C.TRACK_TYPE_AUDIO, p)
            TrackChoice("Sous-titres", tracks, C.TRACK_TYPE_TEXT, p)
            PlayerOptions(vm)
        }
    }
}

/** Sleep timer, wherever the app is: at the deadline playback stops, nothing is left to play, and the player closes. */
@Composable
internal fun SleepTimer(vm: AppViewModel) {
    // Keyed on the deadline, so a new deadline cancels the running wait and starts over; 0 means
    // no timer.
    LaunchedEffect(vm.sleepDeadline) {
        val end = vm.sleepDeadline
        if (end == 0L) return@LaunchedEffect
        // The deadline is checked once a second, so the stop can come up to a second late.
        while (System.currentTimeMillis() < end) delay(1000)
        // Setting sleepDeadline to 0 restarts this effect, which then returns at once. Clearing
        // playUrl and calling loadUrl(null) leaves nothing queued.
        vm.sleepDeadline = 0L; vm.player?.pause(); vm.closeFullscreen(); vm.playUrl = null; vm.loadUrl(null)
    }
}

/**
 * Minutes are not capped: 3,725,000 ms gives "62:05".
 */
private fun clock(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/** Subtitle size and picture format, kept through the view model's saver (also in the settings). */
@Composable
internal fun PlayerOptions(vm: AppViewModel) {
    ChoiceRow("Taille des sous-titres") {
        // Labels are the scale in percent, e.g. 1.25f shows "125 %". The chip is marked selected
        // by exact float equality with vm.subtitleScale.
        listOf(0.75f, 1f, 1.25f, 1.5f).forEach { s -> Chip("${(s * 100).toInt()} %", vm.subtitleScale == s) { vm.setPlayerOpts(scale = s) } }
    }
    ChoiceRow("Format d'image") {
        // Each chip pairs a media3 resize mode with its label, and the chip for the current
        // vm.resizeMode is marked selected.
        listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT to "Adapter", AspectRatioFrameLayout.RESIZE_MODE_FILL to "Étirer",
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "Zoom").forEach { (m, l) -> Chip(l, vm.resizeMode == m) { vm.setPlayerOpts(mode = m) } }
    }
}

@Composable
internal fun ChoiceRow(title: String, content: @Composable () -> Unit) {
    // The row scrolls sideways, so every chip stays reachable on narrow screens.
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = IptvColors.textSecondary, fontSize = 12.sp)
        content()
    }
}

