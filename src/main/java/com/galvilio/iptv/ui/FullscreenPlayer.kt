package com.galvilio.iptv.ui

import androidx.compose.runtime.Composable

// The fullscreen player over the sections (job 18).

@Composable
internal fun FullscreenPlayer(vm: AppViewModel) {}
