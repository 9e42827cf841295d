package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

// Saison d'une série.
data class SeasonInfo(
    @SerializedName("season_number") val seasonNumber: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("cover") val cover: String?
)
