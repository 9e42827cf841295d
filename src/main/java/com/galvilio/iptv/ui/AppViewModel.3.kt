package com.galvilio.iptv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.VodDetail
import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {
    private var repo: XtreamRepo? = null

    val vodByCat = mutableStateMapOf<String, List<VodStream>>()
    val seriesByCat = mutableStateMapOf<String, List<SeriesStream>>()
    // Keys are "v"/"s" + category id while that category is loading
    val catLoading = mutableStateMapOf<String, Boolean>()

    fun loadVodCat(catId: String?) {
        // A failed load stores an empty list, so containsKey blocks any refetch of that category;
        // the loading flag stops a second request while one is running.
        if (catId == null || vodByCat.containsKey(catId) || catLoading["v$catId"] == true) return
        val r = repo ?: return
        catLoading["v$catId"] = true
        viewModelScope.launch {
            try { val l = withContext(Dispatchers.IO) { r.vodListByCat(catId) }
                // Sorting runs on Dispatchers.Default so large lists are not sorted on the main
                // thread.
                vodByCat[catId] = withContext(Dispatchers.Default) { sortVods(l) } }
            catch (e: Exception) { vodByCat[catId] = emptyList() } finally { catLoading["v$catId"] = false }
        }
    }
    fun loadSeriesCats() {
        // Categories load only while the list is empty, so an empty result or a failure lets the
        // next call try again.
        if (seriesCats.isNotEmpty()) return; val r = repo ?: return
        viewModelScope.launch {
            val ck = "seriesCats"; val c = cache
            // Cached categories are used for up to one day
            if (c != null && c.ageMs(ck) < 24 * 3600 * 1000L) { val cached = c.load<List<Category>>(ck, CAT_T); if (cached != null) { seriesCats = cached; return@launch } }
            // Errors are swallowed and leave seriesCats as it was.
            try { val l = withContext(Dispatchers.IO) { r.seriesCategories() }; seriesCats = l; c?.save(ck, l) } catch (e: Exception) { }
        }
    }
    fun loadSeriesCat(catId: String?) {
        if (catId == null || seriesByCat.containsKey(catId) || catLoading["s$catId"] == true) return
        val r = repo ?: return
        catLoading["s$catId"] = true
        viewModelScope.launch {
            try { val l = withContext(Dispatchers.IO) { r.seriesByCategory(catId) }
                seriesByCat[catId] = withContext(Dispatchers.Default) { sortSeries(l) } }
            catch (e: Exception) { seriesByCat[catId] = emptyList() } finally { catLoading["s$catId"] = false }
        }
    }

    /** Open a movie detail page. */
    var selectedMovie by mutableStateOf<VodStream?>(null)
    var movieInfo by mutableStateOf<VodDetail?>(null)
    var movieLoading by mutableStateOf(false)
    fun openMovie(v: VodStream) {
        // The page opens and old details are cleared even when there is no repo or stream id.
        selectedMovie = v; movieInfo = null; val r = repo ?: return; val id = v.streamId ?: return
        movieLoading = true
        viewModelScope.launch {
            try { movieInfo = withContext(Dispatchers.IO) { r.vodInfo(id) } } catch (e: Exception) { }
            finally { movieLoading = false }
        }
    }
    fun closeMovie() { selectedMovie = null; movieInfo = null }

    /** Favourite movies: by id and as full objects. */
    var favoriteMovies by mutableStateOf<Set<String>>(emptySet())
    var favoriteMovieObjs by mutableStateOf<List<VodStream>>(emptyList())  // full VodStream objects
    var favMoviePersist: ((Set<String>) -> Unit)? = null
    var favMovieObjsPersist: ((List<VodStream>) -> Unit)? = null
    /**
     * Ids are kept as decimal strings, so 42L matches "42"; a null id is never a favourite.
     */
    fun isFavoriteMovie(id: Long?) = id != null && id.toString() in favoriteMovies
    }
