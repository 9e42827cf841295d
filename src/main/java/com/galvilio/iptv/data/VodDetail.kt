package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

// Fiche d'un film (get_vod_info → info).
data class VodDetail(
    @SerializedName("name") val name: String?,
    @SerializedName("plot") val plot: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("releasedate") val releaseDate: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("duration") val duration: String?,
    @SerializedName("movie_image") val image: String?
)
