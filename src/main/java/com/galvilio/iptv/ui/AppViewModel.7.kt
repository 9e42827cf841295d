package com.galvilio.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {
    private var repo: XtreamRepo? = null

    // Set while the adult category movies are being fetched, so only one load runs at a time.
    private var adultLoading = false

    fun loadAdultMovies() {

        // A finished load, even one that failed and left an empty list, counts as done, so this
        // runs at most once per view model.
        if (adultCatMovies != null || adultLoading) return
        val r = repo ?: return
        adultLoading = true
        viewModelScope.launch {
            try {
                if (vodCats.isEmpty()) {
                    val c = withContext(Dispatchers.IO) { r.getVodCategories() }.orEmpty()
                    // An empty reply leaves the known categories in place.
                    if (c.isNotEmpty()) vodCats = c
                }
                val ids = vodCats.filter { isAdultName(it.categoryName) }.mapNotNull { it.categoryId }
                val all = ArrayList<VodStream>()
                for (cid in ids) {
                    // Categories are fetched one after another off the main thread; any failure
                    // discards all results.
                    all += withContext(Dispatchers.IO) { r.getVodStreams(cid) }.orEmpty()
                }
                // A movie listed in several adult categories is kept once, by its first
                // occurrence: stream 42 in categories 5 and 9 yields one entry.
                adultCatMovies = all.distinctBy { it.streamId }
            } catch (e: Exception) {
                adultCatMovies = emptyList()
            } finally {
                // Clearing here rather than after the assignment means an error in any category
                // fetch still frees the flag.
                adultLoading = false
            }
        }
    }

    val gridScroll = mutableMapOf<String, Int>()

    fun visibleMovies(): List<VodStream> {
        val blocked = hiddenVod + adultVodIds()
        var base = movies.filterNot { it.categoryId in blocked }
        if (kidsMode) {
            val ok = vodCats.filter { isKidsName(it.categoryName) }.mapNotNull { it.categoryId }.toSet()
            base = base.filter { it.categoryId in ok }
        }
        return base
    }

    // Without any filter in effect the featured list is used as is; otherwise the
    // first 10 visible movies stand in for it.
    fun visibleFeaturedMovies(): List<VodStream> =
        if (!kidsMode && hiddenVod.isEmpty() && adultUnlocked) featuredMovies else visibleMovies().take(10)

    fun visibleSeries(): List<SeriesStream> {
        val blocked = hiddenSeries + adultSeriesIds()
        var base = series.filterNot { it.categoryId in blocked }
        if (kidsMode) {
            val ok = seriesCats.filter { isKidsName(it.categoryName) }.mapNotNull { it.categoryId }.toSet()
            base = base.filter { it.categoryId in ok }
        }
        return base
    }

    /**
     * Same rule as visibleFeaturedMovies.
     */
    fun visibleFeaturedSeries(): List<SeriesStream> =
        if (!kidsMode && hiddenSeries.isEmpty() && adultUnlocked) featuredSeries else visibleSeries().take(10)

    fun visibleVodCats(): List<Category> {
        var base = vodCats.filterNot { it.categoryId in hiddenVod }
        if (!adultUnlocked) base = base.filterNot { isAdultName(it.categoryName) }
        if (kidsMode) base = base.filter { isKidsName(it.categoryName) }
        return base
    }

    fun visibleSeriesCats(): List<Category> {
        var base = seriesCats.filterNot { it.categoryId in hiddenSeries }
        if (!adultUnlocked) base = base.filterNot { isAdultName(it.categoryName) }
        if (kidsMode) base = base.filter { isKidsName(it.categoryName) }
        return base
    }
}
