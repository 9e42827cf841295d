package com.galvilio.iptv.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private at top level, so only code in this file can use it.
 */
private data class NavItem(val section: Section, val label: String, val icon: ImageVector)
