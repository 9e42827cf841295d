package com.galvilio.iptv.ui

/** Top-level navigation screen kinds. */
enum class Screen { LOGIN, MAIN }
