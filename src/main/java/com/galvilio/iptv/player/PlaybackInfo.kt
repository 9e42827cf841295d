/*
 * Carries the video size, frame rate and codec labels; zero or empty means unknown.
 */
package com.galvilio.iptv.player

data class PlaybackInfo(
    val width: Int = 0,
    val height: Int = 0,
    val fps: Float = 0f,
    val videoCodec: String = "",
    val audioCodec: String = ""
)
