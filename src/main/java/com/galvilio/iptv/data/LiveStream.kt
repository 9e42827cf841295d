package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

// Chaîne en direct.
data class LiveStream(
    @SerializedName("name") val name: String? = null,
    @SerializedName("stream_id") val streamId: Long? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("tv_archive") val tvArchive: Int? = null
)
