package com.galvilio.iptv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.Cache
import com.galvilio.iptv.data.EpgItem
import com.galvilio.iptv.data.HomeRow
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.Recording
import com.galvilio.iptv.data.ResumeItem
import com.galvilio.iptv.data.SeriesInfo
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.Updater
import com.galvilio.iptv.data.VodInfo
import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel : ViewModel(){
    // ---- Navigation ----
    var screen by mutableStateOf(Screen.LOGIN)
    var section by mutableStateOf(Section.HOME)

    var cache: Cache? = null
        private set
    private var repo: XtreamRepo? = null

    // ---- Player (single shared instance, with auto-reconnect on playback errors) ----
    var player: ExoPlayer? = null
    private var retryJob: Job? = null
    var retryCount = 0
    var currentUrl: String? = null
    var reconnecting by mutableStateOf(false)

    /**
     * Only the first player is kept; later calls return early, so the error listener is registered
     * once and always acts on that first instance.
     */
    fun attachPlayer(p: ExoPlayer) {
        if (player != null) return
        player = p
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Errors are not retried when no URL is current, such as after a blank URL has
                // stopped playback.
                val url = currentUrl ?: return
                // Gives up after 6 consecutive retries and clears the reconnecting flag. The count
                // resets when playback reaches ready or a different URL is loaded.
                if (retryCount >= 6) { reconnecting = false; return }
                retryCount++
                reconnecting = true
                // Cancels any pending retry so that at most one retry coroutine runs at a time.
                retryJob?.cancel()
                // Launched in viewModelScope, so a pending retry is cancelled along with the view
                // model.
                retryJob = viewModelScope.launch {
                    retryPlayback(p, url)
                }
            }
            override fun onPlaybackStateChanged(state: Int) {
                // A successful start restores the full retry budget for the next failure.
                if (state == Player.STATE_READY) { retryCount = 0; reconnecting = false }
            }
        })
    }
    fun loadUrl(url: String?) {
        val p = player ?: return
        // A null or blank URL stops playback and forgets the current URL, so loading that URL
        // again later is not skipped by the check below.
        if (url.isNullOrBlank()) { p.stop(); currentUrl = null; return }
        // Asking for the URL already loaded does nothing and leaves its playback and retry count
        // untouched.
        if (url == currentUrl) return
        currentUrl = url
        // Each new URL starts with a fresh budget of 6 retries.
        retryCount = 0
        reconnecting = false
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
    }

    // ---- Player options (subtitles + picture) ----
    var subtitleScale by mutableStateOf(1.0f) // captions text scale
    var resizeMode by mutableStateOf(0)
    var playerOptsPersist: ((Float, Int) -> Unit)? = null
    /**
     * Either argument can be omitted to keep its current value. The persist callback always
     * receives both values.
     */
    fun setPlayerOpts(scale: Float = subtitleScale, mode: Int = resizeMode) {
        subtitleScale = scale; resizeMode = mode
        playerOptsPersist?.invoke(scale, mode)
    }

    // ---- Sleep timer ----
    var sleepDeadline by mutableStateOf(0L) // 0 = off, else System.currentTimeMillis() deadline
    fun setSleep(minutes: Int) {
        // Zero or negative minutes turns the timer off. Multiplying by a Long keeps large values
        // from overflowing Int: 30 minutes gives now + 1_800_000 ms.
        sleepDeadline = if (minutes <= 0) 0L else System.currentTimeMillis() + minutes * 60_000L
    }

    // ---- Zap back to the previous channel ----
    var lastChannel by mutableStateOf<LiveStream?>(null)
    /**
     * Does nothing when no previous channel is recorded.
     */
    fun zapBack() { val ch = lastChannel ?: return; play(ch); setFsLive(true); setFsTitle(ch.name.orEmpty()); setFsLogo(ch.streamIcon) }

    override fun onCleared() {
        // Cancelled before release so a pending retry cannot act on a released player.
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
    var loginError by mutableStateOf<String?>(null)

    // ---- Live TV ----
    var liveCats by mutableStateOf<List<Category>>(emptyList())
    var liveChannels by mutableStateOf<List<LiveStream>>(emptyList())
    var selectedCatId by mutableStateOf<String?>(null)
    var selectedCatName by mutableStateOf<String?>(null)
    var playingChannel by mutableStateOf<LiveStream?>(null)
    var playUrl by mutableStateOf<String?>(null)
    var loadingChannels by mutableStateOf(false)
    var showingChannels by mutableStateOf(false)   // whether categories vs channels are shown

    var epg by mutableStateOf<List<EpgItem>>(emptyList())
    var fullEpg by mutableStateOf<List<EpgItem>>(emptyList())
    var catchupActive by mutableStateOf(false)
    // "what's on now" per channel id
    val channelNow = mutableStateMapOf<Long, EpgItem>()

    // ---- Catch-up / replay ----
    var replayChannels by mutableStateOf<List<LiveStream>>(emptyList())
    var loadingReplay by mutableStateOf(false)
    // cached per-channel EPG listing
    val channelEpgList = mutableStateMapOf<Long, List<EpgItem>>()

    // ---- VOD ----
    var movies by mutableStateOf<List<VodStream>>(emptyList())
    var series by mutableStateOf<List<SeriesStream>>(emptyList())
    var featuredMovies by mutableStateOf<List<VodStream>>(emptyList())
    var featuredSeries by mutableStateOf<List<SeriesStream>>(emptyList())
    var vodCats by mutableStateOf<List<Category>>(emptyList())
    var seriesCats by mutableStateOf<List<Category>>(emptyList())
    val vodByCat = mutableStateMapOf<String, List<VodStream>>()
    val seriesByCat = mutableStateMapOf<String, List<SeriesStream>>()
    val catLoading = mutableStateMapOf<String, Boolean>()
    var selectedVodCat by mutableStateOf<String?>(null)
    var selectedSeriesCat by mutableStateOf<String?>(null)
    var selectedMovie by mutableStateOf<VodStream?>(null)
    var movieInfo by mutableStateOf<VodInfo?>(null)
    var movieLoading by mutableStateOf(false)
    // favorites
    var favoriteMovies by mutableStateOf<Set<String>>(emptySet())
    var favoriteMovieObjs by mutableStateOf<List<VodStream>>(emptyList())
    var favMoviePersist: ((Set<String>) -> Unit)? = null
    var favMovieObjsPersist: ((List<VodStream>) -> Unit)? = null
    var selectedSeries by mutableStateOf<SeriesStream?>(null)
    var seriesInfo by mutableStateOf<SeriesInfo?>(null)
    var seriesLoading by mutableStateOf(false)
    var selectedSeason by mutableStateOf<String?>(null)
    var favoriteSeries by mutableStateOf<Set<String>>(emptySet())
    var favoriteSeriesObjs by mutableStateOf<List<SeriesStream>>(emptyList())
    var favSeriesObjsPersist: ((List<SeriesStream>) -> Unit)? = null
    var favPersist: ((Set<String>) -> Unit)? = null
    var favChanPersist: ((List<LiveStream>) -> Unit)? = null

    // ---- Kids profile + per-section hidden categories ----
    var kidsMode by mutableStateOf(false)
    var kidsPinSet by mutableStateOf(false)
    var hiddenLive by mutableStateOf<Set<String>>(emptySet())
    var hiddenVod by mutableStateOf<Set<String>>(emptySet())
    var hiddenSeries by mutableStateOf<Set<String>>(emptySet())
    var kidsPersist: ((Boolean) -> Unit)? = null
    var kidsPinSave: ((String) -> Unit)? = null
    var kidsPinCheck: ((String) -> Boolean)? = null
    var hiddenPersist: ((String, Set<String>) -> Unit)? = null

    // ---- Home page rows ----
    var homeRowData by mutableStateOf<List<HomeRow>>(emptyList())
    /**
     * A plain flag rather than Compose state, so changing it never triggers recomposition.
     */
    private var homeRowsLoading = false

    // ---- 18+ category lock ----
    var adultUnlocked by mutableStateOf(false)
    private var adultLoading = false
    var playingIsAdult by mutableStateOf(false)  // current full-screen stream is adult
    var adultCatMovies by mutableStateOf<List<VodStream>?>(null)

    // ---- Other features ----
    // saved scroll index per grid screen
    private val gridScroll = mutableMapOf<String, Int>()

    var favoriteChannels by mutableStateOf<List<LiveStream>>(emptyList())
    var channelSearch by mutableStateOf("")
    var recordings by mutableStateOf<List<Recording>>(emptyList())
    val guideEpg = mutableStateMapOf<Long, List<EpgItem>>() // EPG guide listings per channel
    var recPersist: ((List<Recording>) -> Unit)? = null
    var reminder by mutableStateOf<EpgItem?>(null)
    /**
     * Plain set, not observed by the UI.
     */
    private val remindedKeys = mutableSetOf<String>()

    // ---- Watch progress / continue watching ----
    var watchVod by mutableStateOf<Map<String, Int>>(emptyMap())
    var watchSeries by mutableStateOf<Map<String, Int>>(emptyMap())
    var watchPersist: ((String, Map<String, Int>) -> Unit)? = null

    // ---- Resume watching + pending seek on next play ----
    var resumeList by mutableStateOf<List<ResumeItem>>(emptyList())
    var resumePersist: ((List<ResumeItem>) -> Unit)? = null
    var pendingSeekMs by mutableStateOf(0L)

    // ---- Fullscreen player ----
    var fullscreen by mutableStateOf(false)
    var fsLive by mutableStateOf(true)
    var fsTitle by mutableStateOf("")
    var fsLogo by mutableStateOf<String?>(null)

    var reloadingCatalog by mutableStateOf(false)
    var catchupDurMs by mutableStateOf(0L)
    var catchupTitle by mutableStateOf("")

}
