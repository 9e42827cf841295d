package com.galvilio.iptv.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One sidebar entry: the section it opens, its label and icon.
 */
internal data class NavItem(val section: Section, val label: String, val icon: ImageVector)
