package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

// Réponse d'authentification de player_api.php.
data class XtreamAuth(
    @SerializedName("user_info") val userInfo: UserInfo?
)
