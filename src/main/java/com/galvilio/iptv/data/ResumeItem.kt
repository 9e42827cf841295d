package com.galvilio.iptv.data

// Entrée "Reprendre la lecture"
data class ResumeItem(
    val url: String,
    val title: String,
    val logo: String?,
    val positionMs: Long,
    val durationMs: Long
)
