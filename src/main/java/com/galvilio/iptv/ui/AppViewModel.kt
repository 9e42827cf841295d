/*
 * Holds the IPTV app's screen state in Compose-observable fields and changes it from UI calls. It
 * covers navigation, one shared ExoPlayer that retries on errors, live channels with EPG and
 * catch-up, VOD and series catalogs, favourites, kids and adult filtering, recordings and resume
 * points. Network work goes through the XtreamRepo set by connect or autoLogin, runs in
 * viewModelScope on Dispatchers.IO, and writes its results back into state; most catalog loads
 * first reuse disk Cache entries younger than CACHE_TTL. Persistence goes through nullable
 * callbacks that the host wires in. The visible* functions combine hidden sets, the adult lock and
 * kids mode into the lists shown, and top-level helpers sort category names by keyword.
 */
package com.galvilio.iptv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import android.util.Base64
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.galvilio.iptv.data.Account
import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.Cache
import com.galvilio.iptv.data.EpgItem
import com.galvilio.iptv.data.Episode
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.Recording
import com.galvilio.iptv.data.ResumeItem
import com.galvilio.iptv.data.SeriesInfo
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.Updater
import com.galvilio.iptv.data.UserInfo
import com.galvilio.iptv.data.VodDetail
import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Media3 unstable-API opt-in covers the ExoPlayer use throughout. The class takes no
 * constructor arguments, so repo, cache, player and every persistence callback start as null; the
 * related features do nothing until these are assigned.
 */
@OptIn(UnstableApi::class)
class AppViewModel : ViewModel(){
    // ---- Navigation ----
    var screen by mutableStateOf(Screen.LOGIN)
    /**
     * The current tab inside the main screen; connect and autoLogin reset it to HOME.
     */
    var section by mutableStateOf(Section.HOME)

    // Dépôt Xtream Codes et cache disque.
    var cache: Cache? = null
    /**
     * Most loaders return early while this is null. connect replaces it only after authentication
     * succeeds, while autoLogin replaces it without any check.
     */
    var repo: XtreamRepo? = null

    // ---- Player (single shared instance, with auto-reconnect on playback errors) ----
    var player: ExoPlayer? = null
    /**
     * At most one retry coroutine exists at a time: each new error cancels the previous job before
     * launching another, and loadUrl cancels it when the URL changes or is cleared.
     */
    private var retryJob: Job? = null
    /**
     * Consecutive errors since the last STATE_READY or the last new URL; once it reaches 6,
     * further errors are ignored and reconnecting is cleared.
     */
    var retryCount = 0
    /**
     * The URL last handed to the player. loadUrl compares against it so the same URL is not
     * prepared twice, and error retries reuse it.
     */
    var currentUrl: String? = null
    var reconnecting by mutableStateOf(false)

    /**
     * Only the first player is kept; later calls return before adding a listener, so one listener
     * is registered per view model. The listener counts errors: the seventh error in a row finds
     * retryCount already at 6 and stops retrying.
     */
    fun attachPlayer(p: ExoPlayer) {
        if (player != null) return
        player = p
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // An error with no current URL, for example after loadUrl stopped playback, is not
                // retried.
                val url = currentUrl ?: return
                if (retryCount >= 6) { reconnecting = false; return }
                retryCount++
                reconnecting = true
                retryJob?.cancel()
                retryJob = viewModelScope.launch {
                    retryPlayback(p, url)
                }
            }
            // Reaching READY ends a reconnect episode and resets the budget, so a stream that
            // recovered gets six fresh retries on its next failure.
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) { retryCount = 0; reconnecting = false }
            }
        })
    }
    /**
     * A null or blank URL stops playback and forgets the URL, and a repeated URL is a no-op. Any
     * other URL is prepared and starts playing on its own with a fresh retry budget and no
     * reconnect banner.
     */
    fun loadUrl(url: String?) {
        val p = player ?: return
        // A different URL, or none, drops a pending retry of the old one.
        if (url.isNullOrBlank() || url != currentUrl) retryJob?.cancel()
        if (url.isNullOrBlank()) { p.stop(); currentUrl = null; return }
        // The same URL again keeps the current session and lets a pending retry for it continue.
        if (url == currentUrl) return
        currentUrl = url
        retryCount = 0
        reconnecting = false
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
    }

    // ---- Player options (subtitles + picture) ----
    var subtitleScale by mutableStateOf(1.0f) // captions text scale
    /**
     * Stored as a plain Int and passed to persistence unchanged; this class gives its values no
     * meaning.
     */
    var resizeMode by mutableStateOf(0)
    var playerOptsPersist: ((Float, Int) -> Unit)? = null
    /**
     * The defaults let a caller change one option and keep the other; for example
     * setPlayerOpts(scale = 1.5f) keeps resizeMode. Both values are always persisted together.
     */
    fun setPlayerOpts(scale: Float = subtitleScale, mode: Int = resizeMode) {
        subtitleScale = scale; resizeMode = mode
        playerOptsPersist?.invoke(scale, mode)
    }

    // ---- Sleep timer ----
    var sleepDeadline by mutableStateOf(0L) // 0 = off, else System.currentTimeMillis() deadline
    /**
     * Turns minutes into an absolute wall-clock deadline, for example 30 gives now + 1,800,000 ms;
     * zero or a negative value turns the timer off. Nothing in this class checks the deadline.
     */
    fun setSleep(minutes: Int) {
        sleepDeadline = if (minutes <= 0) 0L else System.currentTimeMillis() + minutes * 60_000L
    }

    // ---- Zap back to the previous channel ----
    var lastChannel by mutableStateOf<LiveStream?>(null)
    /**
     * play records the channel being left as lastChannel, so two zapBack calls swap between the
     * same two channels. The fullscreen header fields are set after play so they show the channel
     * returned to.
     */
    fun zapBack() { val ch = lastChannel ?: return; play(ch); fsLive = true; fsTitle = ch.name.orEmpty(); fsLogo = ch.streamIcon }

    /**
     * The retry coroutine is cancelled before the player is released, so no retry runs against a
     * released instance. An exception from release is swallowed, and player is set to null so
     * later loadUrl calls return early.
     */
    override fun onCleared() {
        retryJob?.cancel()
        try {
            player?.release()
        } catch (e: Exception) {}
        player = null
        super.onCleared()
    }

    // ---- In-app updater ----
    var updateInfo by mutableStateOf<Updater.Info?>(null)
    var updating by mutableStateOf(false)
    var updateMsg by mutableStateOf("")

    // ---- Featured channels ----
    var featured by mutableStateOf<List<LiveStream>>(emptyList())

    // ---- Connection ----
    var connecting by mutableStateOf(false)
    /**
     * Set by connect to a French message when credentials are refused or the request fails;
     * cleared at the start of each attempt.
     */
    var loginError by mutableStateOf<String?>(null)

    // ---- Live TV ----
    var liveCats by mutableStateOf<List<Category>>(emptyList())
    var liveChannels by mutableStateOf<List<LiveStream>>(emptyList())
    /**
     * selectCategory checks this when its fetch returns, so only the most recent choice writes
     * liveChannels.
     */
    var selectedCatId by mutableStateOf<String?>(null)
    var selectedCatName by mutableStateOf<String?>(null)
    var playingChannel by mutableStateOf<LiveStream?>(null)
    /**
     * Every playback entry point in this class ends by setting this. closeFullscreen sets it back
     * to the live URL of playingChannel.
     */
    var playUrl by mutableStateOf<String?>(null)
    var loadingChannels by mutableStateOf(false)
    var showingChannels by mutableStateOf(false)   // whether categories vs channels are shown

    /**
     * Within this class it is only ever cleared, by playVod and resumePlay.
     */
    var epg by mutableStateOf<List<EpgItem>>(emptyList())
    /**
     * Listings for playingChannel. play clears it and refills it from simpleEpg, and playCatchupOn
     * copies it from guideEpg.
     */
    var fullEpg by mutableStateOf<List<EpgItem>>(emptyList())
    /**
     * True while playUrl points at a timeshift stream. play and backToLive clear it together with
     * catchupDurMs and catchupTitle.
     */
    var catchupActive by mutableStateOf(false)
    // "what's on now" per channel id (null if not loaded yet)
    val channelNow = mutableStateMapOf<Long, EpgItem?>()

    // ── Replay / Catch Up view — canali tvArchive=1 ──
    /** All channels with tvArchive=1 (loaded once) */
    var replayChannels    by mutableStateOf<List<LiveStream>>(emptyList())
    /**
     * Stops loadReplayChannels from running twice at once.
     */
    var loadingReplay     by mutableStateOf(false)
    /** EPG per channel: streamId → list of EpgItem */
    val channelEpgList    = mutableStateMapOf<Long, List<EpgItem>>()

    // ---- VOD ----
    var movies by mutableStateOf<List<VodStream>>(emptyList())
    var series by mutableStateOf<List<SeriesStream>>(emptyList())
    var featuredMovies by mutableStateOf<List<VodStream>>(emptyList())
    var featuredSeries by mutableStateOf<List<SeriesStream>>(emptyList())
    var vodCats by mutableStateOf<List<Category>>(emptyList())
    var seriesCats by mutableStateOf<List<Category>>(emptyList())
    /**
     * One sorted movie list per category. An entry exists once a load has finished, and it is
     * empty after a failure, so a failed category is not fetched again.
     */
    val vodByCat = mutableStateMapOf<String, List<VodStream>>()
    val seriesByCat = mutableStateMapOf<String, List<SeriesStream>>()
    // Keys are "v"/"s" + category id while that category is loading
    val catLoading = mutableStateMapOf<String, Boolean>()
    var selectedVodCat by mutableStateOf<String?>(null)
    var selectedSeriesCat by mutableStateOf<String?>(null)
    /** Open a movie detail page. */
    var selectedMovie by mutableStateOf<VodStream?>(null)
    /**
     * Details of selectedMovie, filled in by openMovie; stays null when the fetch fails.
     */
    var movieInfo by mutableStateOf<VodDetail?>(null)
    var movieLoading by mutableStateOf(false)
    // favorites
    /** Favourite movies: by id and as full objects. */
    var favoriteMovies by mutableStateOf<Set<String>>(emptySet())
    /**
     * toggleFavoriteMovie keeps this in step with favoriteMovies: the id set answers membership,
     * and this list holds the objects in the order they were added.
     */
    var favoriteMovieObjs by mutableStateOf<List<VodStream>>(emptyList())
    /**
     * Receives the whole id set after each toggle.
     */
    var favMoviePersist: ((Set<String>) -> Unit)? = null
    var favMovieObjsPersist: ((List<VodStream>) -> Unit)? = null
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
    private val favoriteSeriesObjsState: MutableState<List<SeriesStream>> = mutableStateOf(emptyList())
    var favoriteSeriesObjs: List<SeriesStream>
        get() = favoriteSeriesObjsState.value
        set(v) { favoriteSeriesObjsState.value = v }
    /**
     * Receives the whole ordered object list after each toggle, alongside favPersist with the id
     * set.
     */
    var favSeriesObjsPersist: ((List<SeriesStream>) -> Unit)? = null
    var favPersist: ((Set<String>) -> Unit)? = null
    /**
     * Receives the whole ordered favourite channel list after each toggle or move, and an empty
     * list when connect switches account.
     */
    var favChanPersist: ((List<LiveStream>) -> Unit)? = null

    // ---- Kids profile + per-section hidden categories ----
    // ===== Modo infantil =====
    private val kidsModeState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Whether a PIN exists. checkKidsPin falls back to it when no checker is wired.
     */
    private val kidsPinSetState: MutableState<Boolean> = mutableStateOf(false)
    var kidsMode: Boolean
        get() = kidsModeState.value
        set(v) { kidsModeState.value = v }
    var kidsPinSet: Boolean
        get() = kidsPinSetState.value
        set(v) { kidsPinSetState.value = v }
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
    var kidsPersist: ((Boolean) -> Unit)? = null
    /**
     * Receives the raw value; null or blank means the PIN is cleared.
     */
    var kidsPinSave: ((String?) -> Unit)? = null
    var kidsPinCheck: ((String) -> Boolean)? = null
    /**
     * The first argument is "live", "vod" or "series", as sent by toggleHiddenCat.
     */
    var hiddenPersist: ((String, Set<String>) -> Unit)? = null

    // ---- Home page rows ----
    private val homeRowDataState: MutableState<List<HomeRow>> = mutableStateOf(emptyList())
    /**
     * Rows built by loadHomeRows or restored from the disk cache; setKids, connect and
     * reloadCatalog empty it.
     */
    var homeRowData: List<HomeRow>
        get() = homeRowDataState.value
        set(v) { homeRowDataState.value = v }
    // Évite de relancer le chargement tant qu'un chargement est en cours.
    private var homeRowsLoading = false

    // ---- 18+ category lock ----
    // Категории с признаками взрослого контента определяются по имени. Пока доступ не
    // разблокирован, их id возвращаются для фильтрации; после разблокировки — пустой набор.
    var adultUnlocked by mutableStateOf(false)
    // Set while the adult category movies are being fetched, so only one load runs at a time.
    private var adultLoading = false
    var playingIsAdult by mutableStateOf(false)  // current full-screen stream is adult
    /**
     * null means not loaded yet; an empty list means a load finished with nothing or failed.
     * loadAdultMovies runs only while this is null, and connect and reloadCatalog set it back to
     * null.
     */
    var adultCatMovies by mutableStateOf<List<VodStream>?>(null)

    // ---- Other features ----
    // saved scroll index per grid screen
    val gridScroll = mutableMapOf<String, Int>()

    /* favourite live channels (persisted) */
    var favoriteChannels by mutableStateOf<List<LiveStream>>(emptyList())
    var channelSearch by mutableStateOf("")
    /**
     * A recording is identified by channelId plus startTs. isRecorded, toggleRecording and
     * checkReminders all match on that pair.
     */
    var recordings by mutableStateOf<List<Recording>>(emptyList())
    val guideEpg = mutableStateMapOf<Long, List<EpgItem>>() // EPG guide listings per channel
    /** Aufnahmen: initial setzen + Änderungen persistieren. */
    var recPersist: ((List<Recording>) -> Unit)? = null
    /** Erinnerung an vorgemerkte Sendungen (Wecker). */
    var reminder by mutableStateOf<Recording?>(null)
    /**
     * Keys of the form channelId_startTs that were already announced. They are held only in
     * memory, so each recording raises one reminder per view model lifetime.
     */
    private val remindedKeys = mutableSetOf<String>()

    // ---- Watch progress / continue watching ----
    // Progression de lecture (VOD, séries) et son callback de persistance.
    var watchVod by mutableStateOf<Map<String, Int>>(emptyMap())
    var watchSeries by mutableStateOf<Map<String, Int>>(emptyMap())
    /**
     * Called with "vod" or "series" and the full count map after each bumpWatch.
     */
    var watchPersist: ((String, Map<String, Int>) -> Unit)? = null

    // ---- Resume watching + pending seek on next play ----
    /** Resume-Liste (letzte 10 VOD/Serie). */
    var resumeList by mutableStateOf<List<ResumeItem>>(emptyList())
    /**
     * Receives the whole list after recordResume, and an empty list when connect switches account.
     */
    var resumePersist: ((List<ResumeItem>) -> Unit)? = null
    /**
     * Set by resumePlay to the saved position; nothing in this class reads or clears it
     * afterwards.
     */
    var pendingSeekMs by mutableStateOf(0L)

    // ---- Fullscreen player ----
    var fullscreen by mutableStateOf(false)
    /**
     * True for live and catch-up playback and false for VOD and episodes; closeFullscreen and
     * recordResume both branch on it.
     */
    var fsLive by mutableStateOf(true)
    var fsTitle by mutableStateOf("")
    var fsLogo by mutableStateOf<String?>(null)

    // True while a catalog reload is running.
    var reloadingCatalog by mutableStateOf(false)
    // Catch-up (timeshift) playback
    var catchupDurMs by mutableStateOf(0L)
    /**
     * The decoded title of the catch-up programme or the title of the recording; empty in live
     * mode.
     */
    var catchupTitle by mutableStateOf("")

    /**
     * Runs once per catalog: it is skipped while a list exists or a load is running, and connect
     * and reloadCatalog empty the list so it can load again. A failed load leaves the list empty,
     * so the next call tries again.
     */
    fun loadReplayChannels() {
        if (replayChannels.isNotEmpty() || loadingReplay) return
        val r = repo ?: return
        loadingReplay = true
        viewModelScope.launch {
            try {
                val all = withContext(Dispatchers.IO) {
                    loadReplayChannelsAll(r)
                }
                // A null tvArchive counts as 0, so only channels that report exactly 1 are kept.
                replayChannels = all.filter { (it.tvArchive ?: 0) == 1 }
            } catch (e: Exception) { } finally {
                loadingReplay = false
            }
        }
    }
    /**
     * The map also records requests: a key that is present with a null value means either in
     * flight or no listing. So each channel is fetched at most once until reloadCatalog clears the
     * map.
     */
    fun loadChannelNow(streamId: Long) {
        val r = repo ?: return
        if (channelNow.containsKey(streamId)) return
        channelNow[streamId] = null  // sentinel: in caricamento
        viewModelScope.launch {
            val resp = withContext(Dispatchers.IO) { fetchChannelNow(r, streamId) }
            // Only the first listing is kept, as the programme on now.
            val now  = resp?.listings?.firstOrNull()
            channelNow[streamId] = now
        }
    }
    /** Carica EPG per un canale (cache in memoria) */
    fun loadChannelEpg(streamId: Long) {
        val r = repo ?: return
        if (channelEpgList.containsKey(streamId)) return
        channelEpgList[streamId] = emptyList()           // placeholder: in caricamento
        viewModelScope.launch {
            val resp = withContext(Dispatchers.IO) { fetchChannelEpg(r, streamId) }
            channelEpgList[streamId] = resp?.listings ?: emptyList()
        }
    }
    // ── Preferiti ─────────────────────────────────────────────────────────

    fun playFavoriteInFs(ch: LiveStream) {
        play(ch)
        fsLive = true
        fsTitle = ch.name ?: ""
        fsLogo = ch.streamIcon
    }

    /**
     * Categories come from memory, then from the disk cache when it is less than a day old, and
     * otherwise from the network. Only the network path writes the cache. An error leaves vodCats
     * empty, so a later call tries again.
     */
    fun loadVodCats() {
        if (vodCats.isNotEmpty()) return
        val r = repo ?: return
        viewModelScope.launch {
            val c = cache
            // Cached categories are reused for up to one day
            if (c != null && c.ageMs("vodCats") < CACHE_TTL) {
                // A cache entry that fails to load falls through to the network fetch below.
                c.load<List<Category>>("vodCats", CAT_T)?.let { vodCats = it; return@launch }
            }
            try {
                val cats = withContext(Dispatchers.IO) { loadVodCategories(r) }
                vodCats = cats; c?.save("vodCats", cats)
            } catch (e: Exception) {}
        }
    }

    /**
     * Loads one category's movies on demand. The "v"+id key in catLoading blocks a second request
     * for the same id, and the finally block clears it even on failure. For example, loading
     * category "12" keeps catLoading["v12"] true until vodByCat["12"] is filled.
     */
    fun loadVodCat(catId: String?) {
        if (catId == null || vodByCat.containsKey(catId) || catLoading["v$catId"] == true) return
        val r = repo ?: return
        catLoading["v$catId"] = true
        viewModelScope.launch {
            try { val l = withContext(Dispatchers.IO) { loadVodStreams(r, catId) }
                // The rating sort runs on Dispatchers.Default so large lists are not sorted on the
                // main thread.
                vodByCat[catId] = withContext(Dispatchers.Default) { sortVodByRating(l) } }
            catch (e: Exception) { vodByCat[catId] = emptyList() } finally { catLoading["v$catId"] = false }
        }
    }
    /**
     * Mirrors loadVodCats under the cache key "seriesCats"; loadSeries reads and writes the same
     * key.
     */
    fun loadSeriesCats() {
        if (seriesCats.isNotEmpty()) return; val r = repo ?: return
        viewModelScope.launch {
            val ck = "seriesCats"; val c = cache
            // Cached categories are used for up to one day
            if (c != null && c.ageMs(ck) < CACHE_TTL) { val cached = c.load<List<Category>>(ck, CAT_T); if (cached != null) { seriesCats = cached; return@launch } }
            try { val l = withContext(Dispatchers.IO) { r.seriesCategories() }; seriesCats = l; c?.save(ck, l) } catch (e: Exception) { }
        }
    }
    /**
     * Series counterpart of loadVodCat. The "s" prefix keeps a VOD category and a series category
     * with the same id from blocking each other.
     */
    fun loadSeriesCat(catId: String?) {
        if (catId == null || seriesByCat.containsKey(catId) || catLoading["s$catId"] == true) return
        val r = repo ?: return
        catLoading["s$catId"] = true
        viewModelScope.launch {
            try { val l = withContext(Dispatchers.IO) { loadSeriesCatList(r, catId) }
                seriesByCat[catId] = withContext(Dispatchers.Default) { sortSeriesByRating(l) } }
            catch (e: Exception) { seriesByCat[catId] = emptyList() } finally { catLoading["s$catId"] = false }
        }
    }

    fun openMovie(v: VodStream) {
        // The detail page opens at once and stale info is cleared before the early returns. A
        // movie without streamId, or with no repo, therefore still shows its page, only without
        // details.
        selectedMovie = v; movieInfo = null; val r = repo ?: return; val id = v.streamId ?: return
        movieLoading = true
        viewModelScope.launch {
            // A failed fetch leaves movieInfo null; movieLoading is cleared in both cases.
            try { movieInfo = withContext(Dispatchers.IO) { r.vodInfo(id) } } catch (e: Exception) { }
            finally { movieLoading = false }
        }
    }
    fun closeMovie() { selectedMovie = null; movieInfo = null }

    /**
     * Favourite ids are stored as strings, so the Long is converted before the lookup.
     */
    fun isFavoriteMovie(id: Long?) = id != null && id.toString() in favoriteMovies

    /**
     * Updates both the id set and the object list, then persists both. A removal filters objects
     * by string id, so every object with that id is dropped.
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

    /**
     * Switching profile empties the home rows and clears the loading guard, so the next
     * loadHomeRows starts again under the kids or the normal cache key. A load still running
     * checks isKids == kidsMode before it writes anything.
     */
    fun setKids(v: Boolean) {
        kidsMode = v
        homeRowData = emptyList()
        homeRowsLoading = false
        kidsPersist?.invoke(v)
    }
    fun saveKidsPin(pin: String?) {
        // Null or blank marks the PIN as cleared; the raw value is passed to the callback
        // unchanged.
        kidsPinSet = !pin.isNullOrBlank()
        kidsPinSave?.invoke(pin)
    }
    /**
     * With no checker wired, a PIN is accepted only while no PIN is set.
     */
    fun checkKidsPin(pin: String): Boolean = kidsPinCheck?.invoke(pin) ?: !kidsPinSet

    /**
     * Adds the id to the set for kind, or removes it if already there, then persists that set. An
     * unknown kind does nothing.
     */
    fun toggleHiddenCat(kind: String, id: String?) {
        if (id == null) return
        when (kind) {
            "live" -> { hiddenLive = if (hiddenLive.contains(id)) hiddenLive - id else hiddenLive + id; hiddenPersist?.invoke("live", hiddenLive) }
            "vod" -> { hiddenVod = if (hiddenVod.contains(id)) hiddenVod - id else hiddenVod + id; hiddenPersist?.invoke("vod", hiddenVod) }
            "series" -> { hiddenSeries = if (hiddenSeries.contains(id)) hiddenSeries - id else hiddenSeries + id; hiddenPersist?.invoke("series", hiddenSeries) }
        }
    }

    /**
     * Builds rows at once from the catalogs already in memory, unlike loadHomeRows, which fetches
     * per category. For each platform, categories whose name matches a key give up to five movies
     * and five series by rating; a platform with neither is left out.
     */
    fun homeRows(): List<HomeRow> {
        val rowsDef = listOf(
            "Top Netflix" to listOf("NETFLIX"),
            "Top Amazon Prime" to listOf("PRIME", "AMAZON"),
            "Top HBO Max" to listOf("HBO", "MAX"),
            "Top Paramount+" to listOf("PARAMOUNT"),
            "Top Apple TV+" to listOf("APPLE"),
            "Top Disney+" to listOf("DISNEY")
        )

        // Every input is a visible list, so the hidden, adult and kids filters apply here too.
        val vodCats = visibleVodCats()
        val serCats = visibleSeriesCats()
        val vod = visibleMovies()
        val series = visibleSeries()

        val rows = mutableListOf<HomeRow>()
        for ((title, keys) in rowsDef) {
            val vodIds = vodCats.filter { matchPlatform(it.categoryName, keys) }.mapNotNull { it.categoryId }.toSet()
            val serIds = serCats.filter { matchPlatform(it.categoryName, keys) }.mapNotNull { it.categoryId }.toSet()
            // Top five per platform, best rated first
            val movies = if (vodIds.isEmpty()) emptyList() else vod.filter { it.categoryId in vodIds }.sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }.take(5)
            val ser = if (serIds.isEmpty()) emptyList() else series.filter { it.categoryId in serIds }.sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }.take(5)
            if (movies.isNotEmpty() || ser.isNotEmpty()) rows.add(HomeRow(title, movies, ser))
        }
        return rows
    }

    /** Charge les rangées "produites" (Tendances récents / plate-forme / Enfants) depuis les
     *  catégories Xtream, les garde en cache, puis met à jour [homeRowData]. */
    fun loadHomeRows() {
        // Only one load runs at a time; setKids resets this guard.
        if (homeRowsLoading) return
        val r = repo ?: return

        // The mode is captured now so results can be thrown away if kids mode changes during the
        // fetches.
        val isKids = kidsMode
        val cacheKey = if (isKids) "homeRowsKids" else "homeRows"

        // Charge depuis le cache disque (moins de 24 h) si rien n'est encore affiché
        if (homeRowData.isEmpty()) {
            val c = cache
            if (c != null && c.ageMs(cacheKey) < CACHE_TTL) {
                // Cache read errors are ignored, and an empty cached list is not shown.
                val loaded = runCatching { c.load<List<HomeRow>>(cacheKey, HOMEROWS_T) }.getOrNull()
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
                    if (cats.isNotEmpty()) vodCats = cats
                }
                val cats = vodCats
                // Adult categories are always left out of home rows, whether or not adultUnlocked
                // is set.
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
                        // For each platform, at most three matching categories are fetched,
                        // skipping adult and hidden ones. Names are upper-cased before the
                        // substring test, so for "Netflix" a category named "fr | netflix series"
                        // matches.
                        val catIds = cats.filter { c ->
                            val cid = c.categoryId; val nm = (c.categoryName ?: "").uppercase(Locale.ROOT)
                            cid != null && cid !in adultIds && cid !in hiddenVod && keys.any { nm.contains(it) }
                        }.mapNotNull { it.categoryId }.take(3)
                        if (catIds.isEmpty()) continue
                        // Fetches run one after another, and a failed fetch counts as empty. Films
                        // are deduplicated by streamId, and the 14 with the highest streamId are
                        // kept.
                        val films = catIds.flatMap { cid ->
                            withContext(Dispatchers.IO) { runCatching { r.vodStreams(cid) }.getOrNull() } ?: emptyList()
                        }.distinctBy { it.streamId }
                            .sortedByDescending { it.streamId }
                            .take(14)
                        if (films.isNotEmpty() && isKids == kidsMode) {
                            rows.add(HomeRow(title, films, emptyList()))
                            // Rows are published as they arrive, but only once the new list is at
                            // least as long as the one shown. This way cached rows are not
                            // replaced by a shorter partial list; with 5 cached rows, the UI
                            // updates when the fifth new row is added.
                            if (rows.size >= homeRowData.size) homeRowData = rows.toList()
                        }
                    }
                } else {
                    // ── Mode Enfants : une rangée par catégorie enfants ──
                    val kidsCats = cats.filter { c ->
                        val cid = c.categoryId; cid != null && cid !in adultIds && cid !in hiddenVod && isKidsName(c.categoryName)
                    }.take(8)
                    // At most eight kids-named categories are fetched, in catalog order; each one
                    // with films becomes its own row.
                    for (c in kidsCats) {
                        val cid = c.categoryId ?: continue
                        val films = (withContext(Dispatchers.IO) { runCatching { r.vodStreams(cid) }.getOrNull() } ?: emptyList())
                            .distinctBy { it.streamId }
                            .sortedByDescending { it.streamId }
                            .take(14)
                        if (films.isNotEmpty()) {
                            if (isKids == kidsMode) {
                                // The row title is the category name itself, or "Enfants" when the
                                // category has none.
                                rows.add(HomeRow(c.categoryName ?: "Enfants", films, emptyList()))
                                if (rows.size >= homeRowData.size) homeRowData = rows.toList()
                            }
                        }
                    }
                }

                // Sauvegarde en cache disque uniquement si le résultat est pertinent et si le mode
                // n'a pas changé entre-temps (évite de sauvegarder un résultat adulte/kids mal classé).
                if (isKids == kidsMode && rows.isNotEmpty() && rows.size >= homeRowData.size) {
                    // Writes the full row list under the key chosen for the captured mode.
                    cache?.save(cacheKey, rows.toList())
                }
            } catch (e: Exception) {
                // Échec silencieux : les rangées déjà affichées restent en place.
            } finally {
                // Cleared even after a failure so the next call can try again.
                homeRowsLoading = false
            }
        }
    }

    /**
     * Counts one view per category for suggestions. It uses the raw adult sets, so adult
     * categories are never counted even when unlocked. The map is copied and replaced so Compose
     * sees a new value; for example watchVod {"7":2} becomes {"7":3}.
     */
    private fun bumpWatch(kind: String, categoryId: String?) {
        if (categoryId == null) return
        // Просмотры во взрослых категориях не учитываем.
        val adult = if (kind == "vod") rawAdultVodCats() else rawAdultSeriesCats()
        if (categoryId in adult) return
        if (kind == "vod") {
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
        // Up to three category ids with the most views.
        val favIds = watchVod.entries.sortedByDescending { it.value }.take(3).map { it.key }.toSet()
        // With no history yet, it falls back to the featured list.
        if (favIds.isEmpty()) return visibleFeaturedMovies()
        val watched = visibleMovies().filter { it.categoryId in favIds }
        val out = watched
            .sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }
            .take(12)
        return out.ifEmpty { visibleFeaturedMovies() }
    }

    /**
     * Series counterpart of suggestedMovies, with the same three categories, the same 12-item
     * limit and the same fallback.
     */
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
        val fromPlatform = if (platformIds.isEmpty()) emptyList() else all.filter { it.categoryId in platformIds }
        // Also falls back to all visible movies when platform categories exist but hold no visible
        // movie.
        val base = if (fromPlatform.isNotEmpty()) fromPlatform else all
        return base.sortedByDescending { it.rating?.toDoubleOrNull() ?: 0.0 }.take(18)
    }

    /**
     * Series counterpart of homeMovies, with the same 18-item limit.
     */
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

    /**
     * Adult category ids to block while locked. The set is empty once unlocked, so the visible*
     * functions stop filtering them.
     */
    private fun adultVodIds(): Set<String> =
        if (adultUnlocked) emptySet() else vodCats.filter { isAdultName(it.categoryName) }
            .mapNotNull { it.categoryId }.toSet()

    private fun adultSeriesIds(): Set<String> =
        if (adultUnlocked) emptySet() else seriesCats.filter { isAdultName(it.categoryName) }
            .mapNotNull { it.categoryId }.toSet()

    /**
     * Live counterpart, used by visibleChannels.
     */
    private fun adultLiveIds(): Set<String> =
        if (adultUnlocked) emptySet() else liveCats.filter { isAdultName(it.categoryName) }
            .mapNotNull { it.categoryId }.toSet()

    // Id взрослых категорий независимо от разблокировки.
    private fun rawAdultVodCats(): Set<String> =
        vodCats.filter { isAdultName(it.categoryName) }.mapNotNull { it.categoryId }.toSet()

    /**
     * Unlike adultSeriesIds, this ignores the unlock, so playback flags and watch counts still see
     * adult series.
     */
    private fun rawAdultSeriesCats(): Set<String> =
        seriesCats.filter { isAdultName(it.categoryName) }.mapNotNull { it.categoryId }.toSet()

    /**
     * Marks playback as adult by category even when unlocked, so recordResume skips such titles.
     */
    private fun isAdultVod(v: VodStream): Boolean =
        v.categoryId != null && v.categoryId in rawAdultVodCats()

    private fun isAdultSeries(s: SeriesStream?): Boolean =
        s?.categoryId != null && s.categoryId in rawAdultSeriesCats()

    /**
     * Fetches every adult-named VOD category one by one and stores the merged list, deduplicated
     * by streamId. It runs once until adultCatMovies is reset to null. Any exception stores an
     * empty list, which also prevents another try.
     */
    fun loadAdultMovies() {

        if (adultCatMovies != null || adultLoading) return
        val r = repo ?: return
        adultLoading = true
        viewModelScope.launch {
            try {
                if (vodCats.isEmpty()) {
                    // Categories are loaded through a separate helper, and only when none are in
                    // memory yet.
                    val c = withContext(Dispatchers.IO) { loadAdultCategories(r) }.orEmpty()
                    if (c.isNotEmpty()) vodCats = c
                }
                val ids = vodCats.filter { isAdultName(it.categoryName) }.mapNotNull { it.categoryId }
                val all = ArrayList<VodStream>()
                for (cid in ids) {
                    // The two-argument loadAdultMovies fetches one category; it is a different
                    // function from this method. A null result counts as empty.
                    all += withContext(Dispatchers.IO) { loadAdultMovies(r, cid) }.orEmpty()
                }
                adultCatMovies = all.distinctBy { it.streamId }
            } catch (e: Exception) {
                adultCatMovies = emptyList()
            } finally {
                adultLoading = false
            }
        }
    }

    /**
     * Drops hidden and, while locked, adult categories; in kids mode it keeps only movies in
     * kids-named categories. A movie with a null categoryId is therefore kept normally but dropped
     * in kids mode.
     */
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

    /**
     * Same filtering as visibleMovies, applied to series with their own hidden set and categories.
     */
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
     * The unfiltered featured list is used only when no filter can apply; otherwise the first 10
     * visible series are used.
     */
    fun visibleFeaturedSeries(): List<SeriesStream> =
        if (!kidsMode && hiddenSeries.isEmpty() && adultUnlocked) featuredSeries else visibleSeries().take(10)

    /**
     * Filters in order: hidden ids, then adult names unless unlocked, then kids names when kids
     * mode is on.
     */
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

    /* ---- live ---- */
    /* channel visibility (hidden/adult categories + adult name + kids mode) */
    fun visibleChannels(list: List<LiveStream>): List<LiveStream> {
        // Unlike the category filters, channel names are checked too; in kids mode the adult-name
        // test applies even when unlocked.
        val blocked = hiddenLive + adultLiveIds()
        var base = list.filterNot { it.categoryId in blocked }
        if (kidsMode || !adultUnlocked) base = base.filterNot { isAdultName(it.name) }
        if (kidsMode) {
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
    /**
     * These lists for the category management screen ignore the hidden sets and kids mode, so
     * hidden categories stay listed and can be unhidden; only the adult lock filters them.
     */
    fun manageLiveCats() = if (adultUnlocked) liveCats else liveCats.filterNot { isAdultName(it.categoryName) }
    fun manageVodCats() = if (adultUnlocked) vodCats else vodCats.filterNot { isAdultName(it.categoryName) }
    fun manageSeriesCats() = if (adultUnlocked) seriesCats else seriesCats.filterNot { isAdultName(it.categoryName) }

    fun isFavoriteChannel(id: Long?) = id != null && favoriteChannels.any { it.streamId == id }
    /**
     * Channels without streamId are ignored. Favourites keep the order they were added in, and new
     * ones go to the end.
     */
    fun toggleFavoriteChannel(ch: LiveStream) {
        ch.streamId ?: return
        favoriteChannels = if (isFavoriteChannel(ch.streamId)) favoriteChannels.filterNot { it.streamId == ch.streamId }
                           else favoriteChannels + ch
        favChanPersist?.invoke(favoriteChannels)
    }
    /**
     * Moves by delta, clamped to the list bounds; for example index 1 with delta -5 goes to 0. A
     * move that lands on the same index persists nothing.
     */
    fun moveFavoriteChannel(id: Long?, delta: Int) { id ?: return
        val l = favoriteChannels.toMutableList(); val i = l.indexOfFirst { it.streamId == id }; if (i < 0) return
        val j = (i + delta).coerceIn(0, l.size - 1); if (i == j) return
        l.add(j, l.removeAt(i)); favoriteChannels = l; favChanPersist?.invoke(favoriteChannels)
    }
    /* in fullscreen: step through the favourites list, wrapping around */
    fun fullscreenChannelStep(delta: Int) {
        // A double modulo handles negative steps: with 3 favourites, current index 0 and delta -1,
        // ((0-1)%3+3)%3 = 2. If the playing channel is not a favourite, stepping starts from index
        // 0.
        val fl = favoriteChannels; if (fl.isEmpty()) return
        val i = fl.indexOfFirst { it.streamId == playingChannel?.streamId }.coerceAtLeast(0)
        val n = ((i + delta) % fl.size + fl.size) % fl.size
        val ch = fl[n]
        play(ch); fsLive = true; fsTitle = ch.name ?: ""; fsLogo = ch.streamIcon
    }

    /* ---- series favourites (persisted via callbacks) ---- */
    fun isFavorite(id: Long?) = id?.toString()?.let { it in favoriteSeries } == true
    /**
     * Series favourites are keyed by seriesId as a string; a null series or id does nothing.
     */
    fun toggleFavorite(s: SeriesStream?) {
        val id = s?.seriesId?.toString() ?: return
        if (id in favoriteSeries) { favoriteSeries = favoriteSeries - id
            favoriteSeriesObjs = favoriteSeriesObjs.filterNot { it.seriesId?.toString() == id } }
        else { favoriteSeries = favoriteSeries + id
            favoriteSeriesObjs = favoriteSeriesObjs + s }
        favPersist?.invoke(favoriteSeries); favSeriesObjsPersist?.invoke(favoriteSeriesObjs)
    }

    /**
     * Without repo nothing changes, unlike openMovie, which sets the selection first. Otherwise it
     * resets the detail state and loads info; on success the first season key, in the map's order,
     * is selected.
     */
    fun openSeries(s: SeriesStream) {
        val r = repo ?: return
        selectedSeries = s; seriesInfo = null; selectedSeason = null; seriesLoading = true
        // Without a seriesId the page opens with no info, and loading has already ended.
        val sid = s.seriesId ?: run { seriesLoading = false; return }
        viewModelScope.launch { try { val inf = withContext(Dispatchers.IO) { loadSeriesInfo(r, sid) }
            seriesInfo = inf; selectedSeason = inf?.episodes?.keys?.firstOrNull() } catch (e: Exception) {
            // a failed load just ends the loading state
        } finally { seriesLoading = false } }
    }
    fun closeSeries() { selectedSeries = null; seriesInfo = null }

    /** Serienfolge im Vollbild abspielen. */
    fun playEpisode(ep: Episode) {
        val r = repo ?: return
        val id = ep.id ?: return
        // The adult flag and the watch count come from selectedSeries, not from the episode
        // itself.
        playingIsAdult = isAdultSeries(selectedSeries)
        bumpWatch("series", selectedSeries?.categoryId)
        playUrl = r.episodeUrl(id, ep.ext)
        fsLive = false
        // The title falls back from the episode title to the series name, and the logo from the
        // episode image to the series cover.
        fsTitle = ep.title ?: selectedSeries?.name ?: ""
        fsLogo = ep.info?.image ?: selectedSeries?.cover
        fullscreen = true
    }

    /**
     * Matches on the channel id plus the start timestamp parsed from the EPG string, using
     * playingChannel when no channel is given. Returns false when any of these is missing or
     * unparseable.
     */
    fun isRecorded(item: EpgItem, channel: LiveStream? = null): Boolean {
        val ch = channel ?: playingChannel ?: return false
        val sid = ch.streamId ?: return false
        val ts = item.startTs?.toLongOrNull() ?: return false
        return recordings.any { it.channelId == sid && it.startTs == ts }
    }

    /** Sendung vormerken (erneuter Aufruf entfernt sie wieder). */
    fun toggleRecording(item: EpgItem, channel: LiveStream? = null) {
        val ch = channel ?: playingChannel ?: return
        val sid = ch.streamId ?: return
        val ts = item.startTs?.toLongOrNull() ?: return
        val end = item.stopTs?.toLongOrNull() ?: return
        // An entry with the same channel and start is removed rather than added a second time, so
        // the call toggles.
        val dup = recordings.firstOrNull { it.channelId == sid && it.startTs == ts }
        // EPG titles arrive base64-encoded; if decoding throws, the raw field is used as the
        // title.
        val title = try {
            String(Base64.decode(item.titleB64 ?: "", Base64.DEFAULT), Charsets.UTF_8).trim()
        } catch (_: Exception) { item.titleB64 ?: "" }
        recordings = if (dup != null) recordings - dup
        else recordings + Recording(sid, ch.name, ch.streamIcon, title, item.start, ts, end)
        recPersist?.invoke(recordings)
    }

    fun deleteRecording(rec: Recording) {
        recordings = recordings - rec
        recPersist?.invoke(recordings)
    }

    /** Aufnahme jederzeit abspielen (Timeshift). */
    fun playRecording(rec: Recording) {
        // Builds a minimal LiveStream so catch-up state and backToLive work from the recording
        // alone. Minutes are rounded down with a floor of 1, so 3600 s gives 60 and 30 s gives 1,
        // while catchupDurMs keeps the exact span.
        val r = repo ?: return
        val start = rec.start ?: return
        val durMin = ((rec.stopTs - rec.startTs) / 60).toInt().coerceAtLeast(1)
        val ch = LiveStream(name = rec.channelName, streamId = rec.channelId, streamIcon = rec.channelIcon, tvArchive = 1)
        playingChannel = ch
        playUrl = r.timeshiftUrl(rec.channelId, start, durMin)
        catchupActive = true
        catchupDurMs = (rec.stopTs - rec.startTs) * 1000L
        catchupTitle = rec.title ?: ""
        // The recorded channel's listings are not loaded here, so the EPG list stays empty during
        // this playback.
        fullEpg = emptyList()
        fsTitle = rec.channelName ?: ""
        fsLogo = rec.channelIcon
        fsLive = true
        fullscreen = true
    }

    /** Guide: Sendungsliste pro Kanal vorladen. */
    fun loadGuideEpg(streamId: Long?) {
        // Same once-per-channel pattern as loadChannelEpg, with an empty list as the in-flight
        // marker; reloadCatalog clears the map.
        val r = repo ?: return
        streamId ?: return
        if (guideEpg.containsKey(streamId)) return
        guideEpg[streamId] = emptyList()
        viewModelScope.launch {
            val resp = withContext(Dispatchers.IO) { fetchGuideEpg(r, streamId) }
            guideEpg[streamId] = resp?.listings ?: emptyList()
        }
    }

    /** Catch-up direkt aus dem Guide starten (Kanal ist ggf. nicht "aktiv"). */
    fun playCatchupOn(ch: LiveStream, item: EpgItem) {
        // playingChannel is set first because playCatchup reads it. Listings are copied from
        // guideEpg, using -1 as the lookup key when streamId is null. play is not called, so
        // lastChannel stays unchanged.
        playingChannel = ch
        fullEpg = guideEpg[ch.streamId ?: -1] ?: emptyList()
        fsTitle = ch.name ?: ""
        fsLogo = ch.streamIcon
        fsLive = true
        playCatchup(item)
        fullscreen = true
    }

    /**
     * Compares in seconds: a recording is due when it starts 1 to 300 seconds from now, for
     * example startTs 1000 at now 800. Only the first due recording per call is raised, and its
     * key is remembered so it fires once. Nothing here schedules the check.
     */
    fun checkReminders() {
        val now = System.currentTimeMillis() / 1000
        val due = recordings.firstOrNull { it.startTs - now in 1..300 && !remindedKeys.contains("${it.channelId}_${it.startTs}") }
        if (due != null) {
            remindedKeys.add("${due.channelId}_${due.startTs}")
            reminder = due
        }
    }

    /**
     * The reminder is cleared before playing so it is not shown again; the channel then opens live
     * in fullscreen.
     */
    fun zapToReminder() {
        val rec = reminder ?: return
        reminder = null
        val ch = LiveStream(name = rec.channelName, streamId = rec.channelId, streamIcon = rec.channelIcon, tvArchive = 1)
        play(ch)
        fsTitle = ch.name ?: ""; fsLogo = ch.streamIcon; fsLive = true; fullscreen = true
    }

    /** Position sichern (z.B. beim Schließen der VOD). Keine Live-/Catch-up-Wiedergabe. */
    fun recordResume(posMs: Long, durMs: Long) {
        // Only VOD and episodes, where fsLive is false, are tracked.
        if (fsLive) return
        // Adult/Eltern-PIN: Position gehört nicht auf die Resume-Liste — auch nicht, um
        // dort bestehende Einträge wegzuräumen.
        if (playingIsAdult) return
        val url = playUrl ?: return
        // Any old entry for the URL is removed first. A new entry goes to the front when past the
        // first minute and before 95% of a known duration: durMs 6,000,000 keeps positions up to
        // 5,699,999 ms, and durMs 0 keeps any position past a minute. The list is capped at 10,
        // dropping the oldest.
        resumeList = resumeList.filterNot { it.url == url }.let { cleaned ->
            if (posMs > 60_000L && (durMs <= 0 || posMs < durMs * 95 / 100))  // <60s oder fast fertig → verwerfen
                (listOf(ResumeItem(url, fsTitle, fsLogo, posMs, durMs)) + cleaned).take(10)
            else cleaned
        }
        resumePersist?.invoke(resumeList)
    }

    /** Einen Resume-Eintrag direkt wieder öffnen (ruft nicht wieder rekursiv recordResume auf — ohnehin nur für VOD). */
    fun resumePlay(item: ResumeItem) {
        playingIsAdult = false  // Resume-Einträge sind nie Adult (recordResume lässt diese aus)
        playUrl = item.url
        fsLive = false
        fsTitle = item.title
        fsLogo = item.logo
        // The saved position is parked in pendingSeekMs.
        pendingSeekMs = item.positionMs
        epg = emptyList()
        fullscreen = true
    }

    /** Vollbild auf den aktuell laufenden Live-Sender. Kein-Op, wenn nichts läuft. */
    fun openFullscreenLive() {
        if (playUrl == null) return
        fsLive = true
        fsTitle = playingChannel?.name ?: ""
        fsLogo = playingChannel?.streamIcon
        fullscreen = true
    }
    /**
     * The adult flag is set from the category before bumpWatch runs, so adult titles are neither
     * counted nor put on the resume list.
     */
    fun playVod(v: VodStream) {
        val r = repo ?: return
        playingIsAdult = isAdultVod(v)
        bumpWatch("vod", v.categoryId)
        v.streamId?.let { playUrl = r.vodUrl(it, v.containerExtension) }
        fsLive = false
        fsTitle = v.name ?: ""
        fsLogo = v.streamIcon
        epg = emptyList()
        fullscreen = true
    }

    /**
     * Closing VOD saves the position, stops the player and clears currentUrl, so loading the live
     * URL next is not taken as a repeat. playUrl then goes back to playingChannel's live stream,
     * or null if none. Live and catch-up keep playing.
     */
    fun closeFullscreen() {
        fullscreen = false
        if (!fsLive) {
            // VOD/Serie: Position sichern, Player stoppen, zurück zum Live-Sender.
            recordResume(player?.currentPosition ?: 0L, (player?.duration ?: 0L).coerceAtLeast(0L))
            player?.stop()
            currentUrl = null
            playUrl = playingChannel?.streamId?.let { repo?.liveUrl(it) }
        }
    }

    /**
     * Authenticates with a fresh repo before touching any state. Only on success does it replace
     * repo, persist the account, drop every catalog list and the cache, and open Home. A failed
     * attempt leaves the previous session as it was.
     */
    fun connect(account: Account, onSaved: (Account) -> Unit) {
        connecting = true
        loginError = null
        val oldAccount = repo?.account
        val newRepo = XtreamRepo(account)
        viewModelScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { requestAuth(newRepo) }
                // Refused unless the reply reports auth = 1 or an active account status.
                val userInfo = info.userInfo
                // The account is accepted if auth is 1, or otherwise if status reads Active,
                // ignoring case.
                val authOk = userInfo != null && userInfo.auth == 1
                if (!authOk) {
                    val active = info.userInfo?.isActive == true
                    if (!active) {
                        loginError = "Identifiants refusés."
                        return@launch
                    }
                }
                repo = newRepo
                onSaved(account) // persist ONLY credentials that authenticated
                movies = emptyList(); series = emptyList(); vodCats = emptyList(); seriesCats = emptyList()
                featuredMovies = emptyList(); featuredSeries = emptyList()
                liveCats = emptyList(); liveChannels = emptyList(); replayChannels = emptyList()
                homeRowData = emptyList(); adultCatMovies = null
                gridScroll.clear()
                vodByCat.clear(); seriesByCat.clear(); catLoading.clear(); selectedVodCat = null; selectedSeriesCat = null
                cache?.clear()
                // Account changed: clear favourites, recordings and resume points of the previous account
                // (same server AND same username = a password-only correction, kept).
                if (oldAccount != null && (oldAccount.server != account.server || oldAccount.username != account.username)) {
                    favoriteChannels = emptyList(); favChanPersist?.invoke(emptyList())
                    recordings = emptyList(); recPersist?.invoke(emptyList())
                    resumeList = emptyList(); resumePersist?.invoke(emptyList())
                }
                screen = Screen.MAIN; section = Section.HOME
                loadHome()
            } catch (e: Exception) {
                // The exception message is shown in French, with a fixed fallback text when it has
                // none.
                loginError = "Échec : ${e.message ?: "connexion impossible"}"
            } finally {
                connecting = false
            }
        }
    }

    // Resets the in-memory catalog and the cache, then reloads Home.
    fun reloadCatalog() {
        // Clears the same catalog lists as connect and also the three EPG maps. The flag is
        // released after a fixed 1200 ms, whether or not loadHome has finished.
        if (reloadingCatalog) return
        reloadingCatalog = true
        movies = emptyList()
        series = emptyList()
        vodCats = emptyList()
        seriesCats = emptyList()
        featuredMovies = emptyList()
        featuredSeries = emptyList()
        liveCats = emptyList()
        liveChannels = emptyList()
        replayChannels = emptyList()
        homeRowData = emptyList()
        adultCatMovies = null
        gridScroll.clear()
        channelNow.clear()
        channelEpgList.clear()
        guideEpg.clear()
        cache?.clear()
        loadHome()
        // Release the reloading flag after a short delay.
        viewModelScope.launch { delay(1200); reloadingCatalog = false }
    }

    // Restores a saved session without checking the credentials first.
    fun autoLogin(account: Account) {
        // Catalog lists, favourites and caches are not reset here.
        repo = XtreamRepo(account)
        screen = Screen.MAIN
        section = Section.HOME
        loadHome()
    }

    // ---------- Loading ----------
    fun loadHome() {
        // Home loading consists only of loadHomeRows; the other sections use their own loaders.
        loadHomeRows()
    }

    /**
     * Fetches the live categories and then selects the first one, which starts its channel fetch.
     * With no categories it selects null.
     */
    fun loadLive() {
        val r = repo ?: return
        viewModelScope.launch {
            try {
                val cats = withContext(Dispatchers.IO) { loadLiveCategories(r) }
                liveCats = cats
                selectCategory(cats.firstOrNull()?.categoryId)
            } catch (_: Exception) { }
        }
    }

    /**
     * The name is looked up in the current liveCats, so it is null if the categories are not
     * loaded.
     */
    fun selectCategory(catId: String?) {
        val r = repo ?: return
        selectedCatId = catId
        selectedCatName = liveCats.firstOrNull { it.categoryId == catId }?.categoryName
        loadingChannels = true
        viewModelScope.launch {
            try {
                // On failure, liveChannels keeps the previous category's list; the finally block
                // still clears loadingChannels. A list answered after another category was chosen is dropped.
                withContext(Dispatchers.IO) { loadLiveStreams(r, catId) }.let { if (selectedCatId == catId) liveChannels = it }
            } catch (_: Exception) { }
            finally { loadingChannels = false }
        }
    }

    fun openCategory(catId: String?) {
        selectCategory(catId)
        // Starts the fetch and switches the view to the channel list at once, while
        // loadingChannels is still true.
        showingChannels = true
    }

    fun backToCategories() { showingChannels = false }

    /**
     * Moving to a different channel remembers the old one for zapBack. Catch-up state is reset and
     * the EPG is fetched again. The URL is set only when streamId exists.
     */
    fun play(ch: LiveStream) {
        val r = repo ?: return
        if (playingChannel != null && playingChannel?.streamId != ch.streamId) lastChannel = playingChannel
        playingChannel = ch
        catchupActive = false
        catchupDurMs = 0L
        catchupTitle = ""
        ch.streamId?.let { playUrl = r.liveUrl(it) }
        fullEpg = emptyList()
        val id = ch.streamId ?: return
        viewModelScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) { r.simpleEpg(id) }
                fullEpg = resp?.listings ?: emptyList()
            } catch (_: Exception) { }
        }
    }

    /**
     * Needs playingChannel and an item with a start string and both timestamps; if any is missing
     * it returns with nothing changed. For example, start 1000 and stop 4600 give 60 minutes and
     * 3,600,000 ms.
     */
    fun playCatchup(item: EpgItem) {
        val r = repo ?: return
        val ch = playingChannel ?: return
        val sid = ch.streamId ?: return
        val startStr = item.start ?: return
        val s = item.startTs?.toLongOrNull() ?: return
        val e = item.stopTs?.toLongOrNull() ?: return
        val durMin = (((e - s) / 60).toInt()).coerceAtLeast(1)
        catchupDurMs = (e - s) * 1000L
        catchupTitle = try {
            // Unlike toggleRecording, a failed decode gives an empty title here.
            String(Base64.decode(item.titleB64 ?: "", Base64.DEFAULT), Charsets.UTF_8).trim()
        } catch (_: Exception) { "" }
        playUrl = r.timeshiftUrl(sid, startStr, durMin)
        catchupActive = true
    }

    /**
     * Switches playUrl back to the live stream of playingChannel and clears all catch-up fields.
     */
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
        // A playing channel not in the list (index -1) counts as index 0. With 10 channels at
        // index 9 and delta +1, it stays at 9 and plays the same channel again.
        val list = liveChannels
        if (list.isEmpty()) return
        val cur = list.indexOfFirst { it.streamId == playingChannel?.streamId }.let { if (it < 0) 0 else it }
        val next = (cur + delta).coerceIn(0, list.size - 1)
        play(list[next])
    }

    /**
     * Uses the cache only when both the movies and vodCats entries load; the age check looks at
     * "movies" alone. Otherwise it fetches both and sorts movies by the language rank of their
     * category. Because sortedBy is stable, the server order holds within each rank, and
     * featuredMovies is the first 10.
     */
    fun loadMovies() {
        if (movies.isNotEmpty() && vodCats.isNotEmpty()) return
        val r = repo ?: return
        viewModelScope.launch {
            val c = cache
            if (c != null && c.ageMs("movies") < CACHE_TTL) {
                val m = c.load<List<VodStream>>("movies", VOD_T)
                val cats = c.load<List<Category>>("vodCats", CAT_T)
                if (m != null && cats != null) {
                    vodCats = cats; movies = m; featuredMovies = m.take(10); return@launch
                }
            }
            try {
                val m = withContext(Dispatchers.IO) { r.vodStreams() }
                val cats = withContext(Dispatchers.IO) { r.vodCategories() }
                // For example, "FR | ACTION" ranks 0 and "BR | DRAMA" ranks 1; a movie whose
                // category is not found goes last with Int.MAX_VALUE.
                val rank = cats.associate { it.categoryId to langRank(it.categoryName) }
                val sorted = withContext(Dispatchers.Default) { m.sortedBy { rank[it.categoryId] ?: Int.MAX_VALUE } }
                vodCats = cats; movies = sorted; featuredMovies = sorted.take(10)
                c?.save("movies", sorted); c?.save("vodCats", cats)
            } catch (_: Exception) { }
        }
    }

    /**
     * Series counterpart of loadMovies, with the cache keys "series" and "seriesCats" and the same
     * language sort.
     */
    fun loadSeries() {
        if (series.isNotEmpty() && seriesCats.isNotEmpty()) return
        val r = repo ?: return
        viewModelScope.launch {
            val c = cache
            if (c != null && c.ageMs("series") < CACHE_TTL) {
                val s = c.load<List<SeriesStream>>("series", SERIES_T)
                val cats = c.load<List<Category>>("seriesCats", CAT_T)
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

// TTL du cache disque pour les films/séries/catégories/listes Home (24 h).
private const val CACHE_TTL = 24L * 60 * 60 * 1000

// Types Gson réutilisés pour (dé)sérialiser les caches.
internal val VOD_T: Type = object : TypeToken<List<VodStream>>() {}.type
internal val SERIES_T: Type = object : TypeToken<List<SeriesStream>>() {}.type
internal val CAT_T: Type = object : TypeToken<List<Category>>() {}.type

internal val HOMEROWS_T: Type = object : TypeToken<List<HomeRow>>() {}.type

/**
 * A null status counts as inactive.
 */
internal val UserInfo.isActive get() = status?.equals("Active", true) == true

// Détection des catégories « Adultes » dans les noms de catégories.
internal fun isAdultName(name: String?): Boolean {
    // Plain substring tests on the upper-cased name, so a marker matches anywhere; for example
    // "FILMS 18+" matches through "18+". A null name never matches.
    val n = (name ?: "").uppercase()
    return n.contains("ADULT") || n.contains("XXX") || n.contains("PORN") ||
        n.contains("+18") || n.contains("18+") || n.contains("EROTI") ||
        n.contains("SEXE") || n.contains("SEX)") || n.contains("NUDE")
}

// Détection des catégories « Enfants ».
internal fun isKidsName(name: String?): Boolean {
    // These are substring tests too, so "ANIM" also matches longer words that contain it, such as
    // "ANIMAUX".
    val n = (name ?: "").uppercase()
    return n.contains("ENFANT") || n.contains("KIDS") || n.contains("DESSIN") ||
        n.contains("CARTOON") || n.contains("ANIM") || n.contains("DISNEY") ||
        n.contains("JUNIOR") || n.contains("JEUNESSE") || n.contains("BABY") ||
        n.contains("GULLI") || n.contains("NICKELODEON") || n.contains("BOOMERANG") ||
        n.contains("PITCHOUN") || n.contains("MANGA")
}

// Détection d'une plateforme dans une catégorie/nom. `keys` sont en
// MAJUSCULES ("MAX" exige le mot entier, les autres clés matchent en
// sous-chaîne, ex. "NETFLIX").
internal fun matchPlatform(name: String?, keys: List<String>): Boolean {
    val n = (name ?: "").uppercase()
    // Words are split on any character outside A-Z, 0-9 and +, so accented letters also act as
    // separators. For example, "HBO MAX FR" gives the words HBO, MAX and FR, while "MAXIMUM" does
    // not match MAX.
    val words = n.split(Regex("[^A-Z0-9+]+"))
    return keys.any { k ->
        if (k == "MAX") "MAX" in words else n.contains(k)
    }
}

// Plateformes streaming populaires et catégories « tendances » / « top ».
internal fun isPlatformTopName(name: String?): Boolean {
    val n = (name ?: "").uppercase()
    // Unlike matchPlatform, accented Latin letters count as word characters here. TOP must be a
    // whole word, so "TOPAZE" does not count, while "TOP 10" is also caught as a plain substring.
    val words = n.split(Regex("[^A-Z0-9+\u00C0-\u0178]+"))
    return n.contains("NETFLIX") || n.contains("PRIME") || n.contains("AMAZON") ||
        n.contains("APPLE") || n.contains("DISNEY") || n.contains("HBO") ||
        n.contains("PARAMOUNT") || n.contains("BLOCKBUSTER") ||
        n.contains("TENDANCE") || n.contains("TRENDING") || n.contains("POPULAIRE") ||
        "TOP" in words || "TOP10" in words || n.contains("TOP 10")
}

// Rang de langue d'une catégorie : FRANÇAIS = 0, PORTUGAIS = 1, le reste = 2.
// On se fie au marqueur de pays dans le NOM de la catégorie.
internal fun langRank(name: String?): Int {
    // French is tested first, so a name with both markers ranks 0. "FR", "PT" and "BR" count only
    // as whole tokens, so "FR | ACTION" gives 0 but "FRISSON" does not, while longer markers such
    // as "FRANCE" match anywhere.
    val n = (name ?: "").uppercase()
    val tok = n.split(Regex("[^A-Z\u00C0-\u0178]+"))
    if ("FRANCE" in n || "FRANCAIS" in n || "FRANÇAIS" in n || "FRENCH" in n ||
        "FR" in tok) return 0
    if ("PORTUG" in n || "BRESIL" in n || "BRÉSIL" in n || "BRASIL" in n ||
        "BRAZIL" in n || "PT" in tok || "BR" in tok) return 1
    return 2
}
