/*
 * Draws one row of a TV guide: a fixed-width channel tile on the left and a horizontally
 * scrollable strip of program cells on the right. The row's programs are looked up in the view
 * model's guideEpg map by the channel's streamId. They are then filtered to a window around the
 * shared `now`, from two hours before it to twelve hours after, treating timestamps as seconds.
 * Each cell is sized by duration, highlighted when airing, marked when recorded, and its click is
 * built by guideProgramClick.
 */
package com.galvilio.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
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
import com.galvilio.iptv.data.EpgItem
import com.galvilio.iptv.data.LiveStream

/**
 * One instance serves every row, so items, vm and now are shared. Every row is therefore judged
 * against the same `now`.
 */
internal class GuideItemContent(
    private val items: List<LiveStream>,
    private val vm: AppViewModel,
    private val now: Long
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun LazyItemScope.invoke(index: Int) {
        val ch = items[index]
        // A null streamId or a missing map entry both yield an empty list, which later shows the
        // shimmer placeholder.
        val epg = ch.streamId?.let { vm.guideEpg[it] } ?: emptyList()
        Row(Modifier.fillMaxWidth().height(58.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // channel name + logo (fixed width)
            Box(
                Modifier.width(86.dp).fillMaxHeight().background(Color(0x99101A30), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A null or blank icon falls back to the first six characters of the name, or a
                // dash when the name is null.
                if (!ch.streamIcon.isNullOrBlank()) {
                    AsyncImage(model = ch.streamIcon, contentDescription = null, modifier = Modifier.size(40.dp))
                } else {
                    Text(ch.name?.take(6) ?: "—", color = IptvColors.textPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            // programs strip
            val win = epg.filter {
                // Missing or unparsable timestamps become 0, so a program with no stop time fails
                // the first check and is dropped.
                val s = it.startTs?.toLongOrNull() ?: 0L; val e = it.stopTs?.toLongOrNull() ?: 0L
                // A program is kept if it ends after now−7200 and starts before now+43200, so
                // partly overlapping programs still appear.
                e > now - 7200 && s < now + 43200
            }
            if (win.isEmpty()) {
                Box(
                    Modifier.weight(1f).fillMaxHeight().background(Color(0x66101A30), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // An empty guide shows the shimmer, while a non-empty guide with nothing in
                    // the window shows a text message.
                    if (epg.isEmpty()) ShimmerBox(Modifier.fillMaxSize())
                    else Text("  Pas de programme (EPG indisponible)", color = IptvColors.textSecondary, fontSize = 10.sp)
                }
            } else {
                Row(
                    Modifier.weight(1f).fillMaxHeight().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    win.forEach { p ->
                        val s = p.startTs?.toLongOrNull() ?: 0L; val e = p.stopTs?.toLongOrNull() ?: 0L
                        // A program is current when now falls in [start, stop) and past once stop
                        // ≤ now. Both flags are false for future programs, and they are passed to
                        // the click handler.
                        val cur = s <= now && now < e; val past = e <= now
                        // The duration is computed in minutes with a floor of 5. For example, 1800
                        // seconds gives 30 minutes, and a negative span still gives 5.
                        val dur = ((e - s) / 60).toInt().coerceAtLeast(5)
                        // Widths are clamped to 64–320 dp. A 30-minute program gives 60, raised to
                        // 64; 90 minutes gives 180; 3 hours gives 360, capped at 320.
                        val w = (dur * 2).coerceIn(64, 320)                       // ~2dp per minute
                        val rec = vm.isRecorded(p, ch)
                        Column(
                            Modifier.width(w.dp).fillMaxHeight()
                                .background(if (cur) Color(0xAA12203F) else Color(0x99101A30), RoundedCornerShape(8.dp))
                                .tvFocusable(onClick = guideProgramClick(vm, ch, p, cur, past))
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (cur) {
                                    Box(Modifier.size(6.dp).background(Color(0xFF35C759), CircleShape)); Spacer(Modifier.width(4.dp))
                                }
                                if (rec) {
                                    Icon(Icons.Filled.FiberManualRecord, null, Modifier.size(9.dp), tint = IptvColors.liveRed); Spacer(Modifier.width(3.dp))
                                }
                                // The green dot and the green time text mark only the currently
                                // airing program.
                                Text(epgTime(p.startTs), color = if (cur) Color(0xFF35C759) else IptvColors.textSecondary, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                            }
                            Text(epgDecode(p.titleB64), color = IptvColors.textPrimary, fontSize = 10.sp, maxLines = 2)
                        }
                    }
                }
            }
        }
    }
}
