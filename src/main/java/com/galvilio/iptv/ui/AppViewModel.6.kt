package com.galvilio.iptv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.VodStream

class AppViewModel : ViewModel() {
    private var watchPersist: ((String, Map<String, Int>) -> Unit)? = null

    private fun bumpWatch(kind: String, categoryId: String?) {
        if (categoryId == null) return
        // Просмотры во взрослых категориях не учитываем.
        val adult = if (kind == "vod") rawAdultVodCats() else rawAdultSeriesCats()
        if (categoryId in adult) return
        if (kind == "vod") {
            // A new map is assigned instead of changing the old one, and the whole updated map is
            // passed to watchPersist.
            watchVod = watchVod.toMutableMap().apply { this[categoryId] = (this[categoryId] ?: 0) + 1 }
            watchPersist?.invoke("vod", watchVod)
        } else {
            watchSeries = watchSeries.toMutableMap().apply { this[categoryId] = (this[categoryId] ?: 0) + 1 }
            watchPersist?.invoke("series", watchSeries)
        }
    }

    /**
     * Подбор по вкусам зрителя: берём топ-3 категории по числу просмотров, собираем фильмы
     * этих категорий из visibleMovies, сортируем по убыванию и отрезаем 12.
     * Если просмотров нет или ничего не нашлось — возвращаем visibleFeaturedMovies().
     */
    fun suggestedMovies(): List<VodStream> {
        // Ties keep the map's iteration order, since sortedByDescending is stable. E.g. counts
        // {a=5, b=2, c=2, d=1} give favIds {a, b, c}.
        val favIds = watchVod.entries.sortedByDescending { it.value }.take(3).map { it.key }.toSet()
        if (favIds.isEmpty()) return visibleFeaturedMovies()
        val watched = visibleMovies().filter { it.categoryId in favIds }
        // A null or non-numeric rating sorts as 0.0, so such titles end up last.
        val out = watched
            .sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }
            .take(12)
        return out.ifEmpty { visibleFeaturedMovies() }
    }

    fun suggestedSeries(): List<SeriesStream> {
        val favIds = watchSeries.entries.sortedByDescending { it.value }.take(3).map { it.key }.toSet()
        if (favIds.isEmpty()) return visibleFeaturedSeries()
        val pool = visibleSeries().filter { it.categoryId in favIds }
        val out = pool
            .sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }
            .take(12)
        return out.ifEmpty { visibleFeaturedSeries() }
    }

    /**
     * Кандидаты берутся из платформенных категорий (isPlatformTopName); если таких нет
     * или в них нет фильмов — из всех видимых фильмов. Сортировка по убыванию, первые 18.
     */
    fun homeMovies(): List<VodStream> {
        val all = visibleMovies()
        val platformIds = visibleVodCats()
            .filter { isPlatformTopName(it.categoryName) }
            .mapNotNull { it.categoryId }
            .toSet()
        // Categories with a null id are skipped. If no category matches, or the matches hold no
        // movies, the whole visible list is ranked.
        val fromPlatform = if (platformIds.isEmpty()) emptyList() else all.filter { it.categoryId in platformIds }
        val base = if (fromPlatform.isNotEmpty()) fromPlatform else all
        return base.sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }.take(18)
    }

    fun homeSeries(): List<SeriesStream> {
        val all = visibleSeries()
        val platformIds = visibleSeriesCats()
            .filter { isPlatformTopName(it.categoryName) }
            .mapNotNull { it.categoryId }
            .toSet()
        val fromPlatform = if (platformIds.isEmpty()) emptyList() else all.filter { it.categoryId in platformIds }
        val base = if (fromPlatform.isNotEmpty()) fromPlatform else all
        return base.sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }.take(18)
    }

    // ── Ограничение для взрослых (контент 18+) ─────────────────────────────
    // Категории с признаками взрослого контента определяются по имени. Пока доступ не
    // разблокирован, их id возвращаются для фильтрации; после разблокировки — пустой набор.
    var adultUnlocked by mutableStateOf(false)

    /**
     * Empty once adultUnlocked is true, so filtering by this set then lets adult categories
     * through.
     */
    private fun adultVodIds(): Set<String> =
        if (adultUnlocked) emptySet() else vodCats.filter { isAdultName(it.categoryName) }
            .mapNotNull { it.categoryId }.toSet()

    private fun adultSeriesIds(): Set<String> =
        if (adultUnlocked) emptySet() else seriesCats.filter { isAdultName(it.categoryName) }
            .mapNotNull { it.categoryId }.toSet()

    private fun adultLiveIds(): Set<String> =
        if (adultUnlocked) emptySet() else liveCats.filter { isAdultName(it.categoryName) }
            .mapNotNull { it.categoryId }.toSet()

    // Id взрослых категорий независимо от разблокировки.
    private fun rawAdultVodCats(): Set<String> =
        vodCats.filter { isAdultName(it.categoryName) }.mapNotNull { it.categoryId }.toSet()

    private fun rawAdultSeriesCats(): Set<String> =
        seriesCats.filter { isAdultName(it.categoryName) }.mapNotNull { it.categoryId }.toSet()

    // true, если текущее воспроизведение — из взрослой категории.
    var playingIsAdult by mutableStateOf(false)

    private fun isAdultVod(v: VodStream): Boolean =
        v.categoryId != null && v.categoryId in rawAdultVodCats()

    /**
     * A null series, or one with no category, is never adult.
     */
    private fun isAdultSeries(s: SeriesStream?): Boolean =
        s?.categoryId != null && s.categoryId in rawAdultSeriesCats()

    /** Фильмы выбранной взрослой категории. */
    var adultCatMovies by mutableStateOf<List<VodStream>>(emptyList())
}
