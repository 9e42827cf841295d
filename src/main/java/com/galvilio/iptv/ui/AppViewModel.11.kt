package com.galvilio.iptv.ui

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.EpgItem
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {

    private var repo: XtreamRepo? = null

    // Catch-up (timeshift) playback
    var catchupDurMs by mutableStateOf(0L)
    var catchupTitle by mutableStateOf("")

    fun play(ch: LiveStream) {
        val r = repo ?: return
        // lastChannel changes only when switching to a different stream, so replaying the current
        // channel keeps the previous one available.
        if (playingChannel != null && playingChannel?.streamId != ch.streamId) lastChannel = playingChannel
        playingChannel = ch
        catchupActive = false
        catchupDurMs = 0L
        catchupTitle = ""
        ch.streamId?.let { playUrl = r.liveUrl(it) }
        // The old listings are cleared before the fetch, so a failed or empty response leaves the
        // guide empty rather than showing the previous channel.
        fullEpg = emptyList()
        val id = ch.streamId ?: return
        viewModelScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) { r.shortEpg(id) }
                fullEpg = resp?.listings ?: emptyList()
            } catch (_: Exception) { }
        }
    }

    fun playCatchup(item: EpgItem) {
        val r = repo ?: return
        val ch = playingChannel ?: return
        val sid = ch.streamId ?: return
        val startStr = item.start ?: return
        val s = item.startTs?.toLongOrNull() ?: return
        val e = item.stopTs?.toLongOrNull() ?: return
        // Seconds are divided down to whole minutes and never go below 1, so a 150 s item (stop
        // 1150, start 1000) gives durMin 2, while catchupDurMs keeps the exact 150000.
        val durMin = (((e - s) / 60).toInt()).coerceAtLeast(1)
        catchupDurMs = (e - s) * 1000L
        catchupTitle = try {
            // A missing or undecodable title becomes an empty string.
            String(Base64.decode(item.titleB64 ?: "", Base64.DEFAULT), Charsets.UTF_8).trim()
        } catch (_: Exception) { "" }
        playUrl = r.timeshiftUrl(sid, startStr, durMin)
        catchupActive = true
    }

    fun backToLive() {
        val r = repo ?: return
        val ch = playingChannel ?: return
        val sid = ch.streamId ?: return
        playUrl = r.liveUrl(sid)
        catchupActive = false
        catchupDurMs = 0L
        catchupTitle = ""
    }

    // Step to a neighbouring channel in the live list, clamped at both ends
    fun channelStep(delta: Int) {
        val list = liveChannels
        if (list.isEmpty()) return
        // A playing channel that is not in the list, or no channel at all, counts as index 0.
        val cur = list.indexOfFirst { it.streamId == playingChannel?.streamId }.let { if (it < 0) 0 else it }
        val next = (cur + delta).coerceIn(0, list.size - 1)
        play(list[next])
    }

    fun loadMovies() {
        if (movies.isNotEmpty() && vodCats.isNotEmpty()) return
        val r = repo ?: return
        viewModelScope.launch {
            val c = cache
            // Cached data younger than 24 hours (86,400,000 ms) is used, and only when both lists
            // load.
            if (c != null && c.ageMs("movies") < 86_400_000L) {
                @Suppress("UNCHECKED_CAST")
                val m = c.load("movies", VOD_T) as List<VodStream>?
                @Suppress("UNCHECKED_CAST")
                val cats = c.load("vodCats", CAT_T) as List<Category>?
                if (m != null && cats != null) {
                    vodCats = cats; movies = m; featuredMovies = m.take(10); return@launch
                }
            }
            try {
                val m = withContext(Dispatchers.IO) { r.vodStreams() }
                val cats = withContext(Dispatchers.IO) { r.vodCategories() }
                // Categories with no rank entry sort last, and sortedBy is stable, so items within
                // one rank keep the server order.
                val rank = cats.associate { it.categoryId to langRank(it.categoryName) }
                val sorted = withContext(Dispatchers.Default) { m.sortedBy { rank[it.categoryId] ?: Int.MAX_VALUE } }
                vodCats = cats; movies = sorted; featuredMovies = sorted.take(10)
                // The cache is written only after both fetches succeed, so a failure leaves both
                // state and cache unchanged.
                c?.save("movies", sorted); c?.save("vodCats", cats)
            } catch (_: Exception) { }
        }
    }

    fun loadSeries() {
        if (series.isNotEmpty() && seriesCats.isNotEmpty()) return
        val r = repo ?: return
        viewModelScope.launch {
            val c = cache
            if (c != null && c.ageMs("series") < 86_400_000L) {
                @Suppress("UNCHECKED_CAST")
                val s = c.load("series", SERIES_T) as List<SeriesStream>?
                @Suppress("UNCHECKED_CAST")
                val cats = c.load("seriesCats", CAT_T) as List<Category>?
                if (s != null && cats != null) {
                    seriesCats = cats; series = s; featuredSeries = s.take(10); return@launch
                }
            }
            try {
                val s = withContext(Dispatchers.IO) { r.seriesList() }
                val cats = withContext(Dispatchers.IO) { r.seriesCategories() }
                val rank = cats.associate { it.categoryId to langRank(it.categoryName) }
                val sorted = withContext(Dispatchers.Default) { s.sortedBy { rank[it.categoryId] ?: Int.MAX_VALUE } }
                seriesCats = cats; series = sorted; featuredSeries = sorted.take(10)
                c?.save("series", sorted); c?.save("seriesCats", cats)
            } catch (_: Exception) { }
        }
    }
}
