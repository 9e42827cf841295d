/*
 * Renders one row of the recordings list, deriving a scheduled, available or possibly expired
 * status by comparing the recording's stop timestamp with the given now. The row shows an optional
 * channel icon, the title and times, a status badge, and focusable buttons that hand the recording
 * to the view model for playing or deleting.
 */
package com.galvilio.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvilio.iptv.data.Recording

// ───────────────────────────────────────── Enregistrements

@Composable
internal fun RecordingItem(scope: LazyItemScope, index: Int, items: List<Recording>, now: Long, vm: AppViewModel) {
    // The index must be within items, or the list lookup throws.
    val r = items[index]
    // A stop time equal to now counts as past, so it is never shown as scheduled.
    val future = r.stopTs > now
    // Recordings older than two days may no longer be available on the server
    val expired = !future && (now - r.stopTs) > 2 * 86400L
    // Future is tested first, so a scheduled recording can never get the expired label.
    val (status, statusColor) = when {
        future -> "Programmé" to Color(0xFFE5A50A)
        expired -> "Peut-être expiré" to IptvColors.textSecondary
        else -> "Disponible" to Color(0xFF35C759)
    }
    Row(Modifier.fillMaxWidth().height(62.dp).background(IptvColors.card, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon and its spacer are skipped together when the icon is null or blank, so the text
        // starts at the padding.
        if (!r.channelIcon.isNullOrBlank()) {
            AsyncImage(r.channelIcon, null, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(10.dp))
        }
        // The weight gives this column all the width left over, keeping the badge and buttons
        // pinned right.
        Column(Modifier.weight(1f)) {
            Text(r.title ?: "—", color = IptvColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text("${r.channelName ?: ""}  ·  ${recDayTime(r.startTs)} → ${epgTime(r.stopTs.toString())}", color = IptvColors.textSecondary, fontSize = 11.sp, maxLines = 1)
        }
        Box(Modifier.background(Color(0x22FFFFFF), RoundedCornerShape(6.dp)).padding(horizontal = 7.dp, vertical = 3.dp)) {
            Text(status, color = statusColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
        // Play appears for every past recording, including ones marked possibly expired.
        if (!future) {
            // A radius of 19 is half the 38 dp size, so the focus border matches the circle.
            val playMod = Modifier.size(38.dp).background(Color(0x222E7CF6), CircleShape).tvFocusable(borderRadius = 19, onClick = { vm.playRecording(r) })
            Box(playMod, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.PlayArrow, "Lire", modifier = Modifier.size(20.dp), tint = IptvColors.accentGlow)
            }
            Spacer(Modifier.width(6.dp))
        }
        // Delete is shown for every recording, scheduled ones included.
        val delMod = Modifier.size(38.dp).tvFocusable(borderRadius = 19, onClick = { vm.deleteRecording(r) })
        Box(delMod, contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Delete, "Supprimer", modifier = Modifier.size(18.dp), tint = IptvColors.liveRed)
        }
    }
}
