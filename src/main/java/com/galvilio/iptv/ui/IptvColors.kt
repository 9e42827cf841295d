package com.galvilio.iptv.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB values, and every one uses alpha FF, so all are fully opaque.
 */
object IptvColors {
    val bg = Color(0xFF070B16)          // fond général
    val bgPanel = Color(0xFF0C1224)    // panneaux
    val card = Color(0xFF121A30)        // cartes non-focus
    val cardFocused = Color(0xFF1B2950) // cartes focus
    val accent = Color(0xFF2E7CF6)       // accent bleu
    val accentGlow = Color(0xFF5AA0FF)   // accent lumineux
    val textPrimary = Color(0xFFEAF0FF)
    val textSecondary = Color(0xFF8FA0C4)
    val sidebar = Color(0xFF0A0F1E)
    val liveRed = Color(0xFFE5484D)
}
