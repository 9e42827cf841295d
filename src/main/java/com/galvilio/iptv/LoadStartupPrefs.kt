package com.galvilio.iptv

import androidx.media3.exoplayer.ExoPlayer

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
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
    vm.setSubtitleScale(prefs.subScale)
    vm.setResizeMode(prefs.resizeMode)
    vm.setPlayerOptsPersist { scale, mode ->
        prefs.subScale = scale
        prefs.resizeMode = mode
    }
    vm.setKidsMode(prefs.kidsMode)
    vm.setKidsPersist { prefs.kidsMode = it }
    vm.setKidsPinSet(prefs.hasKidsPin())
    vm.setKidsPinCheck { prefs.checkKidsPin(it) }
    vm.setKidsPinSave { prefs.setKidsPin(it) }
    vm.setHiddenLive(prefs.getHiddenCats("live"))
    vm.setHiddenVod(prefs.getHiddenCats("vod"))
    vm.setHiddenSeries(prefs.getHiddenCats("series"))
    vm.setHiddenPersist { cfg, cats -> prefs.setHiddenCats(cfg, cats) }
    vm.setFavPersist { prefs.favoriteSeries = it }
    vm.setFavoriteSeries(prefs.favoriteSeries)
    vm.setFavMoviePersist { prefs.favoriteMovies = it }
    vm.setFavoriteMovies(prefs.favoriteMovies)
    vm.setFavMovieObjsPersist { json -> prefs.favMoviesJson = json }
    prefs.favMoviesJson?.let { json ->
        try {
            // The TypeToken keeps the element type, so Gson builds Movie objects rather than
            // generic maps.
            val type = object : TypeToken<List<Movie>>() {}.type
            // A JSON literal "null" gives null, mapped to an empty list; malformed JSON is
            // swallowed and leaves the current list unchanged.
            vm.favoriteMovieObjs = Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {}
    }
    vm.setFavSeriesObjsPersist { json -> prefs.favSeriesJson = json }
    prefs.favSeriesJson?.let { json ->
        try {
            val type = object : TypeToken<List<Series>>() {}.type
            vm.favoriteSeriesObjs = Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {}
    }
    vm.setWatchVod(prefs.getWatchStats("vod"))
    vm.setWatchSeries(prefs.getWatchStats("series"))
    vm.setWatchPersist { type, data -> prefs.setWatchStats(type, data) }
    vm.setRecPersist { prefs.recordingsJson = it }
    prefs.recordingsJson?.let { json ->
        try {
            val type = object : TypeToken<List<Recording>>() {}.type
            vm.recordings = Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {}
    }
    vm.setResumePersist { prefs.resumeJson = it }
    prefs.resumeJson?.let { json ->
        try {
            val type = object : TypeToken<List<ResumePosition>>() {}.type
            vm.resumeList = Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {}
    }
    // favourite channels persistence + seed
    vm.setFavChanPersist { json -> prefs.favChannelsJson = json }
    prefs.favChannelsJson?.let { json ->
        if (vm.favoriteChannels.isEmpty()) {
            try {
                val type = object : TypeToken<List<Pair<String, Channel>>>() {}.type
                vm.favoriteChannels = Gson().fromJson(json, type) ?: emptyList()
            } catch (_: Exception) {}
        }
    }
}
