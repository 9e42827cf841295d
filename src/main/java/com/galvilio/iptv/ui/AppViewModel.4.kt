package com.galvilio.iptv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.galvilio.iptv.data.SeriesInfo
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.VodStream

/**
 * Either list may be empty, but homeRows never builds a row where both are empty.
 */
data class HomeRow(
    val title: String,
    val movies: List<VodStream>,
    val series: List<SeriesStream>
)

/**
 * Keywords must already be uppercase, since only the name is uppercased. Matching is by substring,
 * so "MAX" also matches any name containing those letters. A null or blank name never matches.
 */
fun matchPlatform(name: String?, keywords: List<String>): Boolean {
    if (name.isNullOrBlank()) return false
    val upper = name.uppercase()
    return keywords.any { key -> upper.contains(key) }
}

class AppViewModel : ViewModel() {
    // ===== Series state =====
    private val selectedSeriesState: MutableState<SeriesStream?> = mutableStateOf(null)
    private val seriesInfoState: MutableState<SeriesInfo?> = mutableStateOf(null)
    private val seriesLoadingState: MutableState<Boolean> = mutableStateOf(false)
    private val selectedSeasonState: MutableState<String?> = mutableStateOf(null)

    var selectedSeries: SeriesStream?
        get() = selectedSeriesState.value
        set(v) { selectedSeriesState.value = v }
    var seriesInfo: SeriesInfo?
        get() = seriesInfoState.value
        set(v) { seriesInfoState.value = v }
    var seriesLoading: Boolean
        get() = seriesLoadingState.value
        set(v) { seriesLoadingState.value = v }
    var selectedSeason: String?
        get() = selectedSeasonState.value
        set(v) { selectedSeasonState.value = v }

    // ===== Favorites (por tipo) =====
    private val favoriteSeriesState: MutableState<Set<String>> = mutableStateOf(emptySet())
    var favoriteSeries: Set<String>
        get() = favoriteSeriesState.value
        set(v) { favoriteSeriesState.value = v }

    var favoriteMovies: Set<String> = emptySet()
    var favoriteMovieObjs: List<VodStream> = emptyList()
    private val favoriteSeriesObjsState: MutableState<List<SeriesStream>> = mutableStateOf(emptyList())
    var favoriteSeriesObjs: List<SeriesStream>
        get() = favoriteSeriesObjsState.value
        set(v) { favoriteSeriesObjsState.value = v }
    var favPersist: ((Set<String>) -> Unit)? = null
    var favMoviePersist: ((Set<String>) -> Unit)? = null
    var favMovieObjsPersist: ((List<VodStream>) -> Unit)? = null
    var favSeriesObjsPersist: ((List<SeriesStream>) -> Unit)? = null

    /**
     * Streams without a streamId cannot be favorited and are ignored. The id set and the object
     * list change together, and both are persisted afterwards.
     */
    fun toggleFavoriteMovie(v: VodStream) {
        val id = v.streamId?.toString() ?: return
        if (favoriteMovies.contains(id)) {
            favoriteMovies = favoriteMovies - id
            favoriteMovieObjs = favoriteMovieObjs.filterNot { (it.streamId?.toString()) == id }
        } else {
            favoriteMovies = favoriteMovies + id
            favoriteMovieObjs = favoriteMovieObjs + v
        }
        favMoviePersist?.invoke(favoriteMovies)
        favMovieObjsPersist?.invoke(favoriteMovieObjs)
    }

    // ===== Modo infantil =====
    private val kidsModeState: MutableState<Boolean> = mutableStateOf(false)
    private val kidsPinSetState: MutableState<Boolean> = mutableStateOf(false)
    var kidsMode: Boolean
        get() = kidsModeState.value
        set(v) { kidsModeState.value = v }
    var kidsPinSet: Boolean
        get() = kidsPinSetState.value
        set(v) { kidsPinSetState.value = v }
    var kidsPersist: ((Boolean) -> Unit)? = null
    var kidsPinSave: ((String?) -> Unit)? = null
    var kidsPinCheck: ((String) -> Boolean)? = null

    /**
     * Cached home rows are cleared and the loading flag reset so that the rows are rebuilt under
     * the new mode.
     */
    fun setKids(v: Boolean) {
        kidsMode = v
        homeRowData = emptyList()
        homeRowsLoading = false
        kidsPersist?.invoke(v)
    }
    fun saveKidsPin(pin: String?) {
        // A null or blank PIN counts as clearing the PIN.
        kidsPinSet = !pin.isNullOrBlank()
        kidsPinSave?.invoke(pin)
    }
    /**
     * With no checker installed, a PIN check passes only while no PIN is set.
     */
    fun checkKidsPin(pin: String): Boolean = kidsPinCheck?.invoke(pin) ?: !kidsPinSet

    // ===== Categorías ocultas =====
    private val hiddenLiveState: MutableState<Set<String>> = mutableStateOf(emptySet())
    private val hiddenVodState: MutableState<Set<String>> = mutableStateOf(emptySet())
    private val hiddenSeriesState: MutableState<Set<String>> = mutableStateOf(emptySet())
    var hiddenLive: Set<String>
        get() = hiddenLiveState.value
        set(v) { hiddenLiveState.value = v }
    var hiddenVod: Set<String>
        get() = hiddenVodState.value
        set(v) { hiddenVodState.value = v }
    var hiddenSeries: Set<String>
        get() = hiddenSeriesState.value
        set(v) { hiddenSeriesState.value = v }
    var hiddenPersist: ((String, Set<String>) -> Unit)? = null

    /**
     * A null id or an unknown kind changes nothing and persists nothing. The persist key matches
     * the kind.
     */
    fun toggleHiddenCat(kind: String, id: String?) {
        if (id == null) return
        when (kind) {
            "live" -> { hiddenLive = if (hiddenLive.contains(id)) hiddenLive - id else hiddenLive + id; hiddenPersist?.invoke("live", hiddenLive) }
            "vod" -> { hiddenVod = if (hiddenVod.contains(id)) hiddenVod - id else hiddenVod + id; hiddenPersist?.invoke("vod", hiddenVod) }
            "series" -> { hiddenSeries = if (hiddenSeries.contains(id)) hiddenSeries - id else hiddenSeries + id; hiddenPersist?.invoke("series", hiddenSeries) }
        }
    }

    private var homeRowsLoading: Boolean = false
    private val homeRowDataState: MutableState<List<HomeRow>> = mutableStateOf(emptyList())

    fun homeRows(): List<HomeRow> {
        val rowsDef = listOf(
            "Top Netflix" to listOf("NETFLIX"),
            "Top Amazon Prime" to listOf("PRIME", "AMAZON"),
            "Top HBO Max" to listOf("HBO", "MAX"),
            "Top Paramount+" to listOf("PARAMOUNT"),
            "Top Apple TV+" to listOf("APPLE"),
            "Top Disney+" to listOf("DISNEY")
        )

        val vodCats = visibleVodCats()
        val serCats = visibleSeriesCats()
        val vod = visibleMovies()
        val series = visibleSeries()

        val rows = mutableListOf<HomeRow>()
        for ((title, keys) in rowsDef) {
            // Categories without an id are dropped. A category can match several platforms and so
            // feed more than one row.
            val vodIds = vodCats.filter { matchPlatform(it.categoryName, keys) }.mapNotNull { it.categoryId }.toSet()
            val serIds = serCats.filter { matchPlatform(it.categoryName, keys) }.mapNotNull { it.categoryId }.toSet()
            // Top five per platform, best rated first
            val movies = if (vodIds.isEmpty()) emptyList() else vod.filter { it.categoryId in vodIds }.sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }.take(5)
            // A missing or unparsable rating sorts as 0.0. For ratings "7.5", null and "abc", the
            // 7.5 title comes first and the other two keep their input order.
            val ser = if (serIds.isEmpty()) emptyList() else series.filter { it.categoryId in serIds }.sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }.take(5)
            // A platform with neither movies nor series gets no row, so rows follow rowsDef order
            // with gaps.
            if (movies.isNotEmpty() || ser.isNotEmpty()) rows.add(HomeRow(title, movies, ser))
        }
        return rows
    }

    var homeRowData: List<HomeRow>
        get() = homeRowDataState.value
        set(v) { homeRowDataState.value = v }

}
