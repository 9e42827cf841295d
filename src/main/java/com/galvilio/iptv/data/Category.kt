package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

// Catégorie (live, VOD ou séries).
data class Category(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?
)
