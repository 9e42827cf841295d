package com.galvilio.iptv.ui

import androidx.compose.runtime.Composable

// Settings (jobs 16, 17, 19).

@Composable
internal fun SettingsSection(
    vm: AppViewModel,
    onLogout: () -> Unit,
    introOff: Boolean,
    onIntroOff: (Boolean) -> Unit,
    startSection: String,
    onStartSection: (String) -> Unit,
) { SectionTitle("Paramètres") }
