package com.galvilio.iptv.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB values, and every one uses alpha FF, so all are fully opaque.
 */
object IptvColors {
    val Bg = Color(0xFF070B16)          // fond général
    val BgPanel = Color(0xFF0C1224)    // panneaux
    val Card = Color(0xFF121A30)        // cartes non-focus
    val CardFocused = Color(0xFF1B2950) // cartes focus
    val Accent = Color(0xFF2E7CF6)       // accent bleu
    val AccentGlow = Color(0xFF5AA0FF)   // accent lumineux
    val TextPrimary = Color(0xFFEAF0FF)
    val TextSecondary = Color(0xFF8FA0C4)
    val Sidebar = Color(0xFF0A0F1E)
    val LiveRed = Color(0xFFE5484D)
}
