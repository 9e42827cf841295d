package com.galvilio.iptv.ui

import android.util.Base64
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvilio.iptv.data.EpgItem
import com.galvilio.iptv.data.LiveStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Focusable and clickable for the TV remote (OK / Enter), with a bright border while focused. */
fun Modifier.tvFocusable(onClick: () -> Unit, borderRadius: Int = 10): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.isFocused }
        .border(2.dp, if (focused) IptvColors.accentGlow else Color.Transparent, RoundedCornerShape(borderRadius.dp))
        .clickable(onClick = onClick)
}

/** A small rounded button, accented when selected. */
@Composable
internal fun Chip(label: String, selected: Boolean = false, onClick: () -> Unit) {
    Box(Modifier.background(if (selected) IptvColors.accent else IptvColors.card, RoundedCornerShape(16.dp))
        .tvFocusable(onClick, 16).padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(label, color = IptvColors.textPrimary, fontSize = 12.sp)
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = IptvColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 8.dp))
}

/** Channel logo card with its name; a logo that fails to load leaves the name alone. */
@Composable
fun HomeChannelCard(ch: LiveStream, onClick: () -> Unit) {
    Column(
        Modifier.width(120.dp).background(IptvColors.card, RoundedCornerShape(12.dp))
            .tvFocusable(onClick, 12).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        AsyncImage(model = ch.streamIcon, contentDescription = null, modifier = Modifier.size(48.dp))
        Text(ch.name ?: "—", color = IptvColors.textPrimary, fontSize = 11.sp, maxLines = 1)
    }
}

/** Placeholder that pulses while content loads. */
@Composable
fun ShimmerBox(modifier: Modifier) {
    val a by rememberInfiniteTransition(label = "shimmer")
        .animateFloat(0.3f, 0.7f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "alpha")
    Box(modifier.alpha(a).background(IptvColors.card, RoundedCornerShape(8.dp)))
}

private fun fmt(pattern: String, sec: Long) = SimpleDateFormat(pattern, Locale.FRANCE).format(Date(sec * 1000))

/** "HH:mm" of an epoch-seconds string; empty when missing or not a number. */
fun epgTime(ts: String?): String = ts?.toLongOrNull()?.let { fmt("HH:mm", it) } ?: ""

/** Day and time of an epoch-seconds value, e.g. "lun. 14/12 20:30". */
fun recDayTime(ts: Long): String = fmt("EEE dd/MM HH:mm", ts)

/** EPG titles come in Base64; text that does not decode is shown as it is. */
fun epgDecode(b64: String?): String =
    try { String(Base64.decode(b64 ?: "", Base64.DEFAULT), Charsets.UTF_8).trim() } catch (_: Exception) { b64 ?: "" }

/** A guide cell: on now plays the channel, past plays catch-up where archived, future (un)schedules it. */
fun guideProgramClick(vm: AppViewModel, ch: LiveStream, item: EpgItem, cur: Boolean, past: Boolean): () -> Unit = {
    when {
        cur -> { vm.play(ch); vm.openFullscreenLive() }
        past -> if (ch.tvArchive == 1) vm.playCatchupOn(ch, item)
        else -> vm.toggleRecording(item, ch)
    }
}
