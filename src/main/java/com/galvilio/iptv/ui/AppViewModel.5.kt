package com.galvilio.iptv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvilio.iptv.data.Cache
import com.galvilio.iptv.data.XtreamRepo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of the AppViewModel class: the home-row loader and the
// watch-progress state with its persistence callback. The members used here but
// declared in other parts are listed below.
//   var vodCats: List<Category>
//   val kidsMode: Boolean
//   val hiddenVod: Set<String>
//   var homeRowData: List<HomeRow>
class AppViewModel : ViewModel() {

    // Dépôt Xtream Codes et cache disque.
    private var repo: XtreamRepo? = null
    var cache: Cache? = null
        private set

    // Évite de relancer le chargement tant qu'un chargement est en cours.
    private var homeRowsLoading = false

    /** Charge les rangées "produites" (Tendances récents / plate-forme / Enfants) depuis les
     *  catégories Xtream, les garde en cache, puis met à jour [homeRowData]. */
    fun loadHomeRows() {
        if (homeRowsLoading) return
        val r = repo ?: return

        // Captured once so later checks can tell whether the kids setting changed during the load.
        val isKids = kidsMode
        // Separate cache keys keep kids rows and regular rows apart.
        val cacheKey = if (isKids) "homeRowsKids" else "homeRows"

        // Charge depuis le cache disque (moins de 24 h) si rien n'est encore affiché
        if (homeRowData.isEmpty()) {
            val c = cache
            // 24 × 60 × 60 000 ms = 86 400 000 ms, that is 24 hours.
            if (c != null && c.ageMs(cacheKey) < 24 * 60 * 60_000L) {
                // A read error or an entry of the wrong type gives null, and the cache is then
                // ignored.
                val loaded = runCatching { c.load(cacheKey, HOMEROWS_T) as? List<HomeRow> }.getOrNull()
                if (!loaded.isNullOrEmpty()) homeRowData = loaded
            }
        }

        homeRowsLoading = true
        viewModelScope.launch {
            try {
                // Assure la présence des catégories VOD
                if (vodCats.isEmpty()) {
                    val cats = withContext(Dispatchers.IO) { runCatching { r.vodCategories() }.getOrNull() }
                        ?: emptyList()
                    // On failure vodCats stays empty, so the next call fetches again.
                    if (cats.isNotEmpty()) vodCats = cats
                }
                val cats = vodCats
                // Adult categories are excluded in both modes.
                val adultIds = cats.filter { isAdultName(it.categoryName) }.mapNotNull { it.categoryId }.toSet()
                val rows = ArrayList<HomeRow>()

                if (!isKids) {
                    // ── Une rangée par plate-forme (Tendances, Netflix, Prime…) ──
                    // Pour chaque plate-forme : (label, mots-clés à reconnaître dans le nom de la catégorie Xtream).
                    for ((title, keys) in listOf(
                        "Tendances" to listOf("TOP 2026", "TOP 2025", "TOP 2024", "TOP  2024"),
                        "Netflix" to listOf("NETFLIX"),
                        "Amazon Prime" to listOf("AMAZON PRIME", "PRIME VIDEO", "AMAZON"),
                        "Disney+" to listOf("DISNEY"),
                        "HBO Max" to listOf("HBO"),
                        "Apple TV+" to listOf("APPLE TV", "APPLE"),
                        "Paramount+" to listOf("PARAMOUNT")
                    )) {
                        val catIds = cats.filter { c ->
                            val cid = c.categoryId; val nm = (c.categoryName ?: "").uppercase(Locale.ROOT)
                            cid != null && cid !in adultIds && cid !in hiddenVod && keys.any { nm.contains(it) }
                        }.mapNotNull { it.categoryId }.take(3)
                        if (catIds.isEmpty()) continue
                        // Fetches run one after another; a failed fetch adds nothing.
                        val films = catIds.flatMap { cid ->
                            withContext(Dispatchers.IO) { runCatching { r.vodStreams(cid) }.getOrNull() } ?: emptyList()
                        }.distinctBy { it.streamId }
                            .sortedByDescending { it.streamId }
                            .take(14)
                        // The mode captured at the start is compared again after each fetch, so
                        // rows built for the old mode are dropped if the kids setting changed
                        // meanwhile.
                        if (films.isNotEmpty() && isKids == kidsMode) {
                            rows.add(HomeRow(title, films, emptyList()))
                            // Partial results replace what is shown only once they have at least
                            // as many rows, so a fuller cached list is not shrunk while loading
                            // goes on.
                            if (rows.size >= homeRowData.size) homeRowData = rows.toList()
                        }
                    }
                } else {
                    // ── Mode Enfants : une rangée par catégorie enfants ──
                    val kidsCats = cats.filter { c ->
                        val cid = c.categoryId; cid != null && cid !in adultIds && cid !in hiddenVod && isKidsName(c.categoryName)
                    }.take(8)
                    for (c in kidsCats) {
                        val cid = c.categoryId ?: continue
                        val films = (withContext(Dispatchers.IO) { runCatching { r.vodStreams(cid) }.getOrNull() } ?: emptyList())
                            .distinctBy { it.streamId }
                            .sortedByDescending { it.streamId }
                            .take(14)
                        if (films.isNotEmpty()) {
                            if (isKids == kidsMode) {
                                rows.add(HomeRow(c.categoryName ?: "Enfants", films, emptyList()))
                                if (rows.size >= homeRowData.size) homeRowData = rows.toList()
                            }
                        }
                    }
                }

                // Sauvegarde en cache disque uniquement si le résultat est pertinent et si le mode
                // n'a pas changé entre-temps (évite de sauvegarder un résultat adulte/kids mal classé).
                if (isKids == kidsMode && rows.isNotEmpty() && rows.size >= homeRowData.size) {
                    // Saved only under the same conditions that let the rows be shown.
                    cache?.save(cacheKey, rows.toList())
                }
            } catch (e: Exception) {
                // Échec silencieux : les rangées déjà affichées restent en place.
            } finally {
                // Runs on failure too, so later calls are not blocked forever.
                homeRowsLoading = false
            }
        }
    }

    // Progression de lecture (VOD, séries) et son callback de persistance.
    var watchVod: Map<String, Int> by mutableStateOf(mapOf())
    var watchSeries: Map<String, Int> by mutableStateOf(mapOf())
    var watchPersist: ((String, Map<String, Int>) -> Unit)? = null
}
