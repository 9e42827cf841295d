/*
 * One series episode as Gson reads it from JSON; every field may be null, and the image sits in a
 * nested info object.
 */
package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

// Épisode d'une série.
data class Episode(
    @SerializedName("id") val id: Long?,
    @SerializedName("title") val title: String?,
    @SerializedName("container_extension") val ext: String?,
    @SerializedName("info") val info: EpisodeInfo?
) {
    data class EpisodeInfo(@SerializedName("movie_image") val image: String?)
}
