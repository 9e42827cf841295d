/*
 * Waits, then reloads and restarts playback of a URL on an ExoPlayer.
 */
package com.galvilio.iptv.ui

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun AppViewModel.retryPlayback(exo: ExoPlayer, url: String) {
        // Back off one second per retry, capped at 5s
        val waitMs = (1000L * retryCount).coerceAtMost(5000L)
        // For example, retryCount 3 waits 3000 ms and 0 retries immediately.
        delay(waitMs)
        // Exceptions while reloading are swallowed.
        try {
            exo.setMediaItem(MediaItem.fromUri(url))
            exo.prepare()
            exo.play()
        } catch (_: Exception) {}
    }
