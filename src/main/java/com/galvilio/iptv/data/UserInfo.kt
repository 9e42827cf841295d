/*
 * user_info fields from the auth reply; each is null when missing.
 */
package com.galvilio.iptv.data

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("auth") val auth: Int?,
    @SerializedName("status") val status: String?
)
