package com.galvilio.iptv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvilio.iptv.data.Cache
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
    var repo: XtreamRepo? = null
    var cache: Cache? = null

    var liveCats by mutableStateOf<List<Category>>(emptyList())
    var liveChannels by mutableStateOf<List<LiveStream>>(emptyList())
    var selectedCatId by mutableStateOf<String?>(null)
    var selectedCatName by mutableStateOf<String?>(null)
    var playingChannel by mutableStateOf<LiveStream?>(null)
    var playUrl by mutableStateOf<String?>(null)
    var loadingChannels by mutableStateOf(false)
    var showingChannels by mutableStateOf(false)   // true solo quando cliccata una cat (non nella home)
    var epg by mutableStateOf<List<EpgItem>>(emptyList())
    var fullEpg by mutableStateOf<List<EpgItem>>(emptyList())  // EPG completo programmi recenti
    var catchupActive     by mutableStateOf(false)  // true se sto guardando catch-up

    // Programma in onda per carousel: streamId → EpgItem (null se non ancora caricato)
    val channelNow = mutableStateMapOf<Long, EpgItem?>()



    // ── Replay / Catch Up view — canali tvArchive=1 ──
    /** All channels with tvArchive=1 (loaded once) */
    var replayChannels    by mutableStateOf<List<LiveStream>>(emptyList())
    var loadingReplay     by mutableStateOf(false)

    // ── Replay grid state ─────────────────────────────────────────────────────
    /** EPG per channel: streamId → list of EpgItem */
    val channelEpgList    = mutableStateMapOf<Long, List<EpgItem>>()
    fun loadReplayChannels() {
        // An empty result also counts as not loaded, so when no channel has an archive every call
        // fetches the full list again.
        if (replayChannels.isNotEmpty() || loadingReplay) return
        val r = repo ?: return
        loadingReplay = true
        viewModelScope.launch {
            try {
                val all = withContext(Dispatchers.IO) {
                    fetchAllLiveStreams(r)
                }
                // A missing tvArchive counts as 0, so those channels are left out.
                replayChannels = all.filter { (it.tvArchive ?: 0) == 1 }
            } catch (e: Exception) { } finally {
                loadingReplay = false
            }
        }
    }
    fun loadChannelNow(streamId: Long) {
        val r = repo ?: return
        if (channelNow.containsKey(streamId)) return
        // A null value marks a request in flight, so the containsKey check stops repeat fetches;
        // null also stays when the channel has no listings.
        channelNow[streamId] = null  // sentinel: in caricamento
        viewModelScope.launch {
            val resp = withContext(Dispatchers.IO) { fetchShortEpg(r, streamId) }
            // The first listing is taken as the programme now on air.
            val now  = resp?.listings?.firstOrNull()
            channelNow[streamId] = now
        }
    }
    /** Carica EPG per un canale (cache in memoria) */
    fun loadChannelEpg(streamId: Long) {
        val r = repo ?: return
        if (channelEpgList.containsKey(streamId)) return
        // The empty placeholder blocks repeat requests, but looks the same as a channel whose EPG
        // came back empty; neither is ever fetched again.
        channelEpgList[streamId] = emptyList()           // placeholder: in caricamento
        viewModelScope.launch {
            val resp = withContext(Dispatchers.IO) { fetchShortEpg(r, streamId) }
            channelEpgList[streamId] = resp?.listings ?: emptyList()
        }
    }
    // ── Preferiti ─────────────────────────────────────────────────────────

    fun playFavoriteInFs(ch: LiveStream) {
        play(ch)
        setFsLive(true)
        setFsTitle(ch.name ?: "")
        setFsLogo(ch.streamIcon)
    }

    // ── VOD ───────────────────────────────────────────────────────────────

    var movies by mutableStateOf<List<VodStream>>(emptyList())
    var series by mutableStateOf<List<SeriesStream>>(emptyList())
    var featuredMovies by mutableStateOf<List<VodStream>>(emptyList())
    var featuredSeries by mutableStateOf<List<SeriesStream>>(emptyList())
    var vodCats    by mutableStateOf<List<Category>>(emptyList())
    var seriesCats by mutableStateOf<List<Category>>(emptyList())
    val vodByCat    = mutableStateMapOf<String, List<VodStream>>()
    val seriesByCat = mutableStateMapOf<String, List<SeriesStream>>()
    val catLoading  = mutableStateMapOf<String, Boolean>()
    var selectedVodCat    by mutableStateOf<String?>(null)
    var selectedSeriesCat by mutableStateOf<String?>(null)

    fun loadVodCats() {
        if (vodCats.isNotEmpty()) return
        val r = repo ?: return
        viewModelScope.launch {
            val c = cache
            // Cached categories are reused for up to one day
            if (c != null && c.ageMs("vodCats") < 86_400_000L) {
                // return@launch skips the network fetch when the cached list loads.
                c.load<List<Category>>("vodCats", CAT_T)?.let { vodCats = it; return@launch }
            }
            try {
                val cats = withContext(Dispatchers.IO) { fetchVodCats(r) }
                // The cache is written only after a successful fetch, and not at all when cache is
                // null.
                vodCats = cats; c?.save("vodCats", cats)
            } catch (e: Exception) {}
        }
    }

}
