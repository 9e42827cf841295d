/*
 * Gson holder for epg_listings, which is null when the key is absent.
 */
package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

data class ShortEpgResponse(
    @SerializedName("epg_listings") val listings: List<EpgItem>?
)
