package com.galvilio.iptv.data

// Enregistrement de programme EPG.
data class Recording(
    val channelId: Long,
    val channelName: String?,
    val channelIcon: String?,
    val title: String?,
    val start: String?,
    val startTs: Long,
    val stopTs: Long
)
