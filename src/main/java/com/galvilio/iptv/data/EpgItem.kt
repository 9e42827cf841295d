package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

// Programme EPG : titre en Base64, horodatages en secondes (chaînes).
data class EpgItem(
    @SerializedName("title") val titleB64: String?,
    @SerializedName("start") val start: String?,
    @SerializedName("start_timestamp") val startTs: String?,
    @SerializedName("stop_timestamp") val stopTs: String?
)
