package com.galvilio.iptv

import androidx.media3.exoplayer.ExoPlayer

import com.google.gson.Gson
import com.galvilio.iptv.data.Cache
import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.ui.AppViewModel

/** Seed the stored preferences (and the shared Cache +
 *  ExoPlayer) into the AppViewModel, and wire its persistence helpers. */
internal fun loadStartupPrefs(vm: AppViewModel, activity: MainActivity, prefs: Prefs) {
    // create the shared cache once
    if (vm.cache == null) {
        // Built from the application context so the cache does not hold the activity; the null
        // check keeps one instance across repeated calls.
        vm.cache = Cache(activity.applicationContext)
    }
    // create the shared ExoPlayer once
    if (vm.player == null) {
        // Built on the application context, and only when no player is attached yet, so reruns
        // reuse the existing player.
        vm.attachPlayer(ExoPlayer.Builder(activity.applicationContext).build().apply {
            // auto-play as soon as an item is prepared
            playWhenReady = true
        })
    }
    // seed prefs, pass persistence setters to the VM
    vm.subtitleScale = prefs.subScale
    vm.resizeMode = prefs.resizeMode
    vm.playerOptsPersist = { scale, mode ->
        prefs.setPlayerOpts(scale, mode)
    }
    vm.kidsMode = prefs.kidsMode
    vm.kidsPersist = { prefs.kidsMode = it }
    vm.kidsPinSet = prefs.hasKidsPin()
    vm.kidsPinCheck = { prefs.checkKidsPin(it) }
    vm.kidsPinSave = { prefs.kidsPin = it }
    vm.hiddenLive = prefs.getHiddenCats("live")
    vm.hiddenVod = prefs.getHiddenCats("vod")
    vm.hiddenSeries = prefs.getHiddenCats("series")
    vm.hiddenPersist = { kind, cats -> prefs.setHiddenCats(kind, cats) }
    vm.favPersist = { prefs.favoriteSeries = it }
    vm.favoriteSeries = prefs.favoriteSeries
    vm.favMoviePersist = { prefs.favoriteMovies = it }
    vm.favoriteMovies = prefs.favoriteMovies
    vm.favMovieObjsPersist = FavMoviesSaver(prefs)
    prefs.favMoviesJson?.let { json ->
        try {
            // The TypeToken keeps the element type, so Gson builds VodStream objects rather than
            // generic maps.
            val type = VodStreamListType().type
            // A JSON literal "null" gives null, mapped to an empty list; malformed JSON is
            // swallowed and leaves the current list unchanged.
            vm.favoriteMovieObjs = Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {}
    }
    vm.favSeriesObjsPersist = FavSeriesSaver(prefs)
    prefs.favSeriesJson?.let { json ->
        try {
            val type = SeriesListType().type
            vm.favoriteSeriesObjs = Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {}
    }
    vm.watchVod = prefs.getWatchStats("vod")
    vm.watchSeries = prefs.getWatchStats("series")
    vm.watchPersist = { type, data -> prefs.setWatchStats(type, data) }
    vm.recPersist = RecordingsSaver(prefs)
    prefs.recordingsJson?.let { json ->
        try {
            val type = RecordingListType().type
            vm.recordings = Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {}
    }
    vm.resumePersist = ResumeSaver(prefs)
    prefs.resumeJson?.let { json ->
        try {
            val type = ResumeListType().type
            vm.resumeList = Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {}
    }
    // favourite channels persistence + seed
    vm.favChanPersist = FavChannelsSaver(prefs)
    prefs.favChannelsJson?.let { json ->
        if (vm.favoriteChannels.isEmpty()) {
            try {
                val type = LiveStreamListType().type
                vm.favoriteChannels = Gson().fromJson(json, type) ?: emptyList()
            } catch (_: Exception) {}
        }
    }
}
