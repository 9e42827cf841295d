package com.galvilio.iptv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.XtreamRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part of the AppViewModel class: channel and category filtering,
// favourite channels and series, fullscreen channel stepping and opening a series.
// Used here, declared in other parts:
//   val liveCats: List<Category>
//   val vodCats: List<Category>
//   val seriesCats: List<Category>
//   val playingChannel: LiveStream?
//   var selectedSeries: SeriesStream?
//   var seriesInfo: SeriesInfo?
//   var seriesLoading: Boolean
//   var selectedSeason: String?
//   var favoriteSeries: Set<String>
//   var favoriteSeriesObjs: List<SeriesStream>
//   val kidsMode: Boolean
//   val hiddenLive: Set<String>
//   val adultUnlocked: Boolean
//   fun adultLiveIds(): Set<String>
//   var fsLive: Boolean
//   var fsTitle: String?
//   var fsLogo: String?
//   fun play(ch: LiveStream)
class AppViewModel : ViewModel() {

    private var repo: XtreamRepo? = null

    /* ---- live ---- */
    /* channel visibility (hidden/adult categories + adult name + kids mode) */
    fun visibleChannels(list: List<LiveStream>): List<LiveStream> {
        val blocked = hiddenLive + adultLiveIds()
        var base = list.filterNot { it.categoryId in blocked }
        // Adult-named channels are hidden whenever kids mode is on or adult content is locked,
        // even inside allowed categories.
        if (kidsMode || !adultUnlocked) base = base.filterNot { isAdultName(it.name) }
        if (kidsMode) {
            // In kids mode only channels in kids-named live categories remain; categories without
            // an id are dropped.
            val ok = liveCats.filter { isKidsName(it.categoryName) }.mapNotNull { it.categoryId }.toSet()
            base = base.filter { it.categoryId in ok }
        }
        return base
    }
    /* category visibility (per-category hide + adult name + kids mode) */
    fun visibleLiveCats(list: List<Category>): List<Category> = list.filter { c ->
        c.categoryId !in hiddenLive &&
          (!kidsMode && adultUnlocked || !isAdultName(c.categoryName)) &&
          (!kidsMode || isKidsName(c.categoryName))
    }
    fun manageLiveCats() = if (adultUnlocked) liveCats else liveCats.filterNot { isAdultName(it.categoryName) }
    fun manageVodCats() = if (adultUnlocked) vodCats else vodCats.filterNot { isAdultName(it.categoryName) }
    fun manageSeriesCats() = if (adultUnlocked) seriesCats else seriesCats.filterNot { isAdultName(it.categoryName) }
    /* favourite live channels (persisted) */
    var favChanPersist: ((List<LiveStream>) -> Unit)? = null
    var favoriteChannels by mutableStateOf<List<LiveStream>>(emptyList())
    var channelSearch by mutableStateOf("")
    fun isFavoriteChannel(id: Long?) = id != null && favoriteChannels.any { it.streamId == id }
    fun toggleFavoriteChannel(ch: LiveStream) {
        // Channels without a streamId can never become favourites.
        ch.streamId ?: return
        favoriteChannels = if (isFavoriteChannel(ch.streamId)) favoriteChannels.filterNot { it.streamId == ch.streamId }
                           else favoriteChannels + ch
        favChanPersist?.invoke(favoriteChannels)
    }
    fun moveFavoriteChannel(id: Long?, delta: Int) { id ?: return
        val l = favoriteChannels.toMutableList(); val i = l.indexOfFirst { it.streamId == id }; if (i < 0) return
        // The target is clamped to the list ends, so moving the first entry up or the last one
        // down changes nothing and does not persist.
        val j = (i + delta).coerceIn(0, l.size - 1); if (i == j) return
        // removeAt shifts later entries left before insertion. Moving c up by one in [a, b, c]
        // gives i=2, j=1 and yields [a, c, b].
        l.add(j, l.removeAt(i)); favoriteChannels = l; favChanPersist?.invoke(favoriteChannels)
    }
    /* in fullscreen: step through the favourites list, wrapping around */
    fun fullscreenChannelStep(delta: Int) {
        val fl = favoriteChannels; if (fl.isEmpty()) return
        // If the playing channel is not a favourite, indexOfFirst gives -1, so stepping counts
        // from the first favourite.
        val i = fl.indexOfFirst { it.streamId == playingChannel?.streamId }.coerceAtLeast(0)
        // Double modulo keeps the index in range for negative steps. With 5 favourites, index 0
        // and delta -1: (-1 % 5 + 5) % 5 = 4, the last entry.
        val n = ((i + delta) % fl.size + fl.size) % fl.size
        val ch = fl[n]
        play(ch); fsLive = true; fsTitle = ch.name ?: ""; fsLogo = ch.streamIcon
    }

    /* ---- series favourites (persisted via callbacks) ---- */
    private var favPersist: ((Set<String>) -> Unit)? = null
    private var favSeriesObjsPersist: ((List<SeriesStream>) -> Unit)? = null
    /**
     * Series favourites are stored as id strings, so the id is converted before lookup.
     */
    fun isFavorite(id: Long?) = id?.toString()?.let { it in favoriteSeries } == true
    fun toggleFavorite(s: SeriesStream?) {
        val id = s?.seriesId?.toString() ?: return
        if (id in favoriteSeries) { favoriteSeries = favoriteSeries - id
            favoriteSeriesObjs = favoriteSeriesObjs.filterNot { it.seriesId?.toString() == id } }
        else { favoriteSeries = favoriteSeries + id
            favoriteSeriesObjs = favoriteSeriesObjs + s }
        favPersist?.invoke(favoriteSeries); favSeriesObjsPersist?.invoke(favoriteSeriesObjs)
    }

    fun openSeries(s: SeriesStream) {
        val r = repo ?: return
        selectedSeries = s; seriesInfo = null; selectedSeason = null; seriesLoading = true
        // Without a series id the series stays selected but no info is loaded.
        val sid = s.seriesId ?: run { seriesLoading = false; return }
        viewModelScope.launch { try { val inf = withContext(Dispatchers.IO) { r.getSeriesInfo(sid) }
            // The first episode key becomes the default season; a null result leaves no season
            // selected.
            seriesInfo = inf; selectedSeason = inf?.episodes?.keys?.firstOrNull() } catch (e: Exception) {
            // a failed load just ends the loading state
        } finally { seriesLoading = false } }
    }
    fun closeSeries() { selectedSeries = null; seriesInfo = null }

}
