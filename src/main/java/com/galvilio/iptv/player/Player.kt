/*
 * Shows a given ExoPlayer in a PlayerView without controls and reports its formats to onInfo. A
 * DisposableEffect keyed on the player adds a listener that rebuilds PlaybackInfo from the current
 * video and audio formats whenever tracks or the video size change. codecName turns MIME types
 * into short labels.
 */
package com.galvilio.iptv.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

private fun codecName(mime: String?): String = when {
    mime == null -> ""
    mime.contains("avc", true) -> "H264"
    mime.contains("hevc", true) || mime.contains("h265", true) -> "H265"
    mime.contains("mp4a", true) || mime.contains("aac", true) -> "AAC"
    // Tested before ac3, since any string that contains eac3 also contains ac3.
    mime.contains("eac3", true) -> "EAC3"
    mime.contains("ac3", true) -> "AC3"
    mime.startsWith("audio/mpeg", true) || mime.contains("mp3", true) -> "MP3"
    mime.contains("opus", true) -> "OPUS"
    else -> mime.substringAfter('/').uppercase()
}

@Composable
fun VideoPlayer(
    exo: ExoPlayer?,
    modifier: Modifier = Modifier,
    configure: PlayerView.() -> Unit = {},
    onInfo: ((PlaybackInfo) -> Unit)? = null
) {
    // With no player, neither the listener nor the view is composed.
    if (exo == null) return
    // Keyed on exo, so a different player disposes the old listener before a new one is
    // registered.
    DisposableEffect(exo) {
        val emit = {
            val v = exo.videoFormat
            val a = exo.audioFormat
            onInfo?.invoke(
                PlaybackInfo(
                    width = v?.width ?: 0,
                    height = v?.height ?: 0,
                    fps = v?.frameRate ?: 0f,
                    videoCodec = codecName(v?.sampleMimeType),
                    audioCodec = codecName(a?.sampleMimeType)
                )
            )
        }
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) { emit() }
            override fun onVideoSizeChanged(videoSize: VideoSize) { emit() }
        }
        exo.addListener(listener)
        // Emits once right away, so onInfo gets the current formats before any change event fires.
        emit()
        onDispose { exo.removeListener(listener) }
    }
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                player = exo
                useController = false
                setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
            }
        },
        modifier = modifier,
        onRelease = { it.player = null },
        update = { it.player = exo; it.configure() }
    )
}
