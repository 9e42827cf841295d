/*
 * Hosts the whole app in one Compose tree and connects the stored preferences to it. onCreate
 * stores redacted crash traces through a global exception handler. It then seeds the shared
 * AppViewModel and may log in to the saved account before setContent runs. The content moves from
 * Splash to UpdateGate to App, and each gate is a remembered Boolean that HideSplashAction or
 * UpdateGateDoneAction flips. Every saved list is decoded from its JSON pref with a TypeToken, and
 * every change goes back through a small saver object. The watching flag is set through
 * onWatchingChange and decides whether leaving the app enters picture-in-picture.
 */
package com.galvilio.iptv

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.data.Recording
import com.galvilio.iptv.data.ResumeItem
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.ui.AppViewModel
import com.galvilio.iptv.ui.Screen
import com.galvilio.iptv.ui.Section

/**
 * The watching field is the only state the activity keeps itself; everything else lives in Prefs,
 * the AppViewModel or remembered Compose state.
 */
class MainActivity : ComponentActivity() {

    // Gates auto-entering picture-in-picture.
    var watching = false

    // Picture-in-picture: entering PiP when the user leaves a playing stream keeps
    // playback going in a small floating window (Android 8+).
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // All three checks must pass: the UI reports that a stream is being watched, the device
        // runs API 26 or later for PictureInPictureParams, and it declares the PiP feature.
        if (watching && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            // Any exception from entering PiP is ignored, so the user simply leaves without a
            // floating window.
            try {
                // The 16:9 ratio fixes the window shape whatever the stream's real aspect ratio
                // is.
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
                )
            } catch (ignored: Exception) {}
        }
    }

    // Pause the player when backgrounded without releasing it. Skipped while in PiP
    // so the floating window keeps playing.
    override fun onStop() {
        super.onStop()
        // isInPictureInPictureMode only exists from API 24, so older devices count as never in PiP
        // and always pause.
        val inPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode
        if (!inPip) {
            try {
                // ViewModelProvider returns the instance the UI already holds for this activity,
                // so this pauses the same player; a null player is skipped, and errors are
                // ignored.
                ViewModelProvider(this)[AppViewModel::class.java].player?.pause()
            } catch (ignored: Exception) {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen awake.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // This one Prefs instance is captured by the crash handler and by every saver object
        // created below.
        val prefs = Prefs(this)
        // Crash reporter: capture unhandled exceptions to local storage (no network).
        val prevHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler applies to every thread in the process, not just the main one.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // Redact embedded playlist credentials before they hit disk.
            try {
                val trace = e.stackTraceToString()
                    .replace(Regex("(username|password)=[^&\\s\"']+"), "$1=***")
                    .replace(Regex("/(live|movie|series|timeshift)/[^/]+/[^/]+/"), "/$1/***/***/")
                // Failures are caught as Throwable, so a problem while saving can never keep the
                // previous handler from running.
                prefs.saveCrash(trace)
            } catch (ignored: Throwable) {}
            // Chaining keeps the platform's normal crash handling, and when there was no earlier
            // handler nothing more happens.
            prevHandler?.uncaughtException(t, e)
        }
        // Seed the view model once (shared Cache + ExoPlayer), then reopen the saved account.
        val startVm = ViewModelProvider(this)[AppViewModel::class.java]
        loadStartupPrefs(startVm, this, prefs)
        // This check skips auto-login when the retained view model already has a repo, for
        // instance after the activity is recreated.
        if (startVm.repo == null) prefs.getAccount()?.let { account ->
            startVm.autoLogin(account)
            // Section names are matched ignoring case, and an unknown or empty startSection leaves
            // the view model's section as it was.
            Section.entries.firstOrNull { it.name.equals(prefs.startSection, true) }?.let { startVm.section = it }
        }
        setContent {
            // Last stored crash report, shown until cleared.
            val crashState = remember { mutableStateOf<String?>(prefs.getCrash()) }
            // App receives the current string and recomposes when ClearCrashAction sets it to
            // null.
            val crash by crashState
            // remember keeps the flag across recompositions, so SplashStateFactory only supplies
            // the first value and the write from HideSplashAction is not undone.
            val showSplashState = remember(calculation = SplashStateFactory(prefs))
            val showSplash by showSplashState
            // Set once the update gate has been passed.
            val updateGateDoneState = remember(calculation = UpdateGateState)
            val updateGateDone by updateGateDoneState
            // ViewModelProvider returns the same instance as startVm, because view models are kept
            // per activity.
            val vm = androidx.lifecycle.ViewModelProvider(this@MainActivity)[AppViewModel::class.java]
            SyncWatching(this@MainActivity, vm)
            // Changing vm.screen cancels any running check and starts a new one; the check also
            // runs once on first composition.
            LaunchedEffect(vm.screen) { checkForUpdate(vm, this@MainActivity) }
            // The saved lists below are decoded again on each recomposition. runCatching with
            // getOrNull and ?: emptyList() turns a malformed JSON pref into an empty list, and a
            // null pref does the same since Gson returns null for null input. Hidden categories
            // are read only for the "live" and "vod" keys.
            Box(Modifier.fillMaxSize()) {
                // The branches are checked in order, so App appears only after both the splash and
                // the update gate have finished, and flipping either state recomposes into the
                // next stage.
                when {
                    // Splash shows first until it reports ready.
                    showSplash -> Splash(onReady = HideSplashAction(showSplashState))

                    // Update gate runs before the main app.
                    !updateGateDone -> com.galvilio.iptv.ui.UpdateGate(UpdateGateDoneAction(updateGateDoneState))

                    else -> com.galvilio.iptv.ui.App(
                        vm = vm,
                        crashReport = crash,
                        onCrashClear = ClearCrashAction(prefs, crashState),
                        onLogout = LogoutAction(prefs, vm),
                        savedAccount = prefs.getAccount(),
                        onConnect = ConnectAccount(vm, prefs),
                        onLoginBack = ResetLoginError(vm),
                        introOff = prefs.introOff,
                        onIntroOff = { prefs.introOff = it },
                        startSection = prefs.startSection,
                        onStartSection = { prefs.startSection = it },
                        onWatchingChange = { watching = it },
                        savedFavChannels = runCatching { Gson().fromJson<List<LiveStream>>(prefs.favChannelsJson, LiveStreamListType().type) }.getOrNull() ?: emptyList(),
                        onSaveFavChannels = FavChannelsSaver(prefs),
                        savedHiddenCatsLive = prefs.getHiddenCats("live"),
                        savedHiddenCatsMovies = prefs.getHiddenCats("vod"),
                        onSaveHiddenCats = HiddenCatsSaver(prefs),
                        savedKidsMode = prefs.kidsMode,
                        savedKidsPinHash = prefs.kidsPin,
                        onSaveKidsMode = KidsModeSaver(prefs),
                        onSaveKidsPin = KidsPinSaver(prefs),
                        checkKidsPin = KidsPinChecker(prefs),
                        savedFavoriteMovies = prefs.favoriteMovies,
                        onSaveFavoriteMovies = FavoriteMoviesSaver(prefs),
                        savedFavoriteSeries = prefs.favoriteSeries,
                        onSaveFavoriteSeries = FavoriteSeriesSaver(prefs),
                        savedFavMovies = runCatching { Gson().fromJson<List<VodStream>>(prefs.favMoviesJson, VodStreamListType().type) }.getOrNull() ?: emptyList(),
                        onSaveFavMovies = FavMoviesSaver(prefs),
                        savedFavSeries = runCatching { Gson().fromJson<List<SeriesStream>>(prefs.favSeriesJson, SeriesListType().type) }.getOrNull() ?: emptyList(),
                        onSaveFavSeries = FavSeriesSaver(prefs),
                        savedRecordings = runCatching { Gson().fromJson<List<Recording>>(prefs.recordingsJson, RecordingListType().type) }.getOrNull() ?: emptyList(),
                        onSaveRecordings = RecordingsSaver(prefs),
                        savedResume = runCatching { Gson().fromJson<List<ResumeItem>>(prefs.resumeJson, ResumeListType().type) }.getOrNull() ?: emptyList(),
                        onSaveResume = ResumeSaver(prefs),
                        savedWatchStats = prefs::getWatchStats,
                        onSaveWatchStats = WatchStatsSaver(prefs),
                        savedPlayerOpts = prefs.subScale to prefs.resizeMode,
                        onSavePlayerOpts = PlayerOptsSaver(prefs)
                    )
                }
            }
        }
    }
}
