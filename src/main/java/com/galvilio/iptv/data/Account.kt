package com.galvilio.iptv.data

// Compte Xtream Codes (serveur + identifiants).
data class Account(
    val playlistName: String,
    val server: String,
    val username: String,
    val password: String
)
