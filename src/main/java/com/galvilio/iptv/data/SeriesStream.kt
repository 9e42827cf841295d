package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

// Série.
data class SeriesStream(
    @SerializedName("name") val name: String?,
    @SerializedName("series_id") val seriesId: Long?,
    @SerializedName("cover") val cover: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("category_id") val categoryId: String?
)
