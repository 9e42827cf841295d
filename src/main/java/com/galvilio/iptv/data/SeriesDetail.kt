/*
 * Holds a series' descriptive fields, read by Gson from the JSON keys named in each annotation;
 * every field is nullable, so an absent key leaves null.
 */
package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

data class SeriesDetail(
    @SerializedName("name") val name: String?,
    @SerializedName("cover") val cover: String?,
    @SerializedName("plot") val plot: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("releaseDate") val releaseDate: String?,
    @SerializedName("rating") val rating: String?
)
