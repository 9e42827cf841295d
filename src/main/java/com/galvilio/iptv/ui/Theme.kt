/*
 * Provides the app's look: a fixed dark Material color scheme drawn from IptvColors, a three-stop
 * vertical gradient brush, and a full-screen backdrop that layers cropped artwork, a dimming scrim
 * and the caller's content.
 */
package com.galvilio.iptv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.galvilio.iptv.R

/**
 * Only these six roles are set, so darkColorScheme fills every other role with its own defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = IptvColors.accent,
    onPrimary = Color.White,
    background = IptvColors.bg,
    onBackground = IptvColors.textPrimary,
    surface = IptvColors.card,
    onSurface = IptvColors.textPrimary
)

@Composable
fun IptvTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkScheme, content = content)
}

/** Shared app-wide background gradient. */
val appBackgroundBrush: Brush
    get() = Brush.verticalGradient(
        listOf(Color(0xFF0A1226), Color(0xFF070B16), Color(0xFF05070F))
    )

/** Full-size artwork background with a translucent dark overlay. */
@Composable
fun AppBackground(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Drawn after the image so that it dims the artwork; an alpha of 0x66 is 102/255, about
        // 40% opacity.
        Box(Modifier.fillMaxSize().background(Color(0x66070B16)))
        // Content comes last, so it draws on top of both layers and gets BoxScope for alignment.
        content()
    }
}
