package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

// Film (VOD).
data class VodStream(
    @SerializedName("name") val name: String?,
    @SerializedName("stream_id") val streamId: Long?,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("container_extension") val containerExtension: String?
)
