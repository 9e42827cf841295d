/*
 * Exercises the fullscreen player and the settings screen through MainActivity with the demo
 * account, reading results back from the activity's AppViewModel, from Prefs and from the
 * activity's views. start launches with the account saved and, unless the update prompt is wanted,
 * waits for the home screen; watch then plays a channel in fullscreen. Some tests go below the UI:
 * one replaces the content with TrackChoice pickers alone, one times retryPlayback under virtual
 * time, and one writes a plain PIN straight into the shared preferences file. The last test stores
 * every kind of setting, closes the activity and checks that a fresh launch reads them all back.
 */
package com.galvilio.iptv

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.galvilio.iptv.data.EpgItem
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.ResumeItem
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.player.TrackChoice
import com.galvilio.iptv.ui.AppViewModel
import com.galvilio.iptv.ui.retryPlayback
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Fullscreen player and settings, from MainActivity against stubs/. */
@OptIn(ExperimentalCoroutinesApi::class)
class PlayerSettingsTest : AppTest() {
    /**
     * The channel that watch plays, also used as the favourite and the recording's channel in the
     * restart test.
     */
    private val info = LiveStream(name = "FR: Info Continu", streamId = 101, categoryId = "1", tvArchive = 1)

    private fun ActivityScenario<MainActivity>.vm(): AppViewModel {
        // onActivity runs its block before returning, so vm is assigned by the time it is
        // returned.
        lateinit var vm: AppViewModel
        onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    /** Launches with the demo account saved and waits for the app. */
    private fun start(update: Boolean = false): ActivityScenario<MainActivity> =
        launch(update) { introOff = true; saveAccount(Servers.demo) }.also { if (!update) rule.waitForText("Mes chaînes") }

    /** Clicks [text] once scrolled into view: its chip row into the page, then the chip into its row. */
    private fun click(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].apply {
        // The chip row may lie outside the page's visible part, and runCatching lets a parent that
        // cannot scroll be skipped.
        runCatching { onParent().performScrollTo() }
        performScrollTo().performClick()
    }

    /**
     * nav clicks the first match, which is the sidebar entry even where a settings chip repeats
     * the label.
     */
    private fun openSettings() = rule.nav("Paramètres")

    private fun ActivityScenario<MainActivity>.watch(vm: AppViewModel) {
        // play sets the channel and openFullscreenLive shows it, and "EN DIRECT" marks that the
        // live player is on screen.
        onActivity { vm.play(info); vm.openFullscreenLive() }
        rule.waitForText("EN DIRECT")
    }

    /**
     * Searches the view tree depth-first for the first PlayerView, so the resize mode actually
     * applied can be read.
     */
    private fun View.playerView(): PlayerView? = this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }

    @Test fun kidsModeAsksItsPinBeforeLeaving() {
        val vm = start().vm()
        openSettings()
        // A PIN is saved before kids mode is turned on, so that leaving kids mode asks for it.
        rule.onNodeWithText("Nouveau code PIN").performTextInput("1234")
        click("Enregistrer le PIN")
        click("Activé")
        assertTrue(prefs().kidsMode)
        click("Désactivé")
        // A wrong PIN shows the error, and kids mode stays on.
        rule.onNodeWithText("Code PIN").performTextInput("0000")
        click("Valider")
        rule.waitForText("Code PIN incorrect.")
        assertTrue(vm.kidsMode)
        rule.onNodeWithText("Code PIN").performTextInput("1234")
        click("Valider")
        assertFalse(vm.kidsMode || prefs().kidsMode)
        // The stored PIN is not the plain digits, as pinCheckTakesHashedAndOldPlainPins also
        // shows.
        assertNotEquals("1234", prefs().kidsPin)
    }

    @Test fun hiddenCategoriesPerKindAreKept() {
        val vm = start().vm()
        openSettings()
        click("Films", 1) // 0 is the sidebar's
        rule.waitForText("NETFLIX FR")
        click("NETFLIX FR")
        click("Séries", 1)
        rule.waitForText("ENFANTS SÉRIES")
        click("ENFANTS SÉRIES")
        // Hidden ids are kept per kind: "10" under vod and "21" under series, and visibleVodCats
        // leaves out the hidden one.
        assertEquals(setOf("10"), prefs().getHiddenCats("vod"))
        assertEquals(setOf("21"), prefs().getHiddenCats("series"))
        assertFalse(vm.visibleVodCats().any { it.categoryId == "10" })
    }

    @Test fun fullscreenPlayerPlaysShowsTheChannelKeepsItsOptionsAndBackCloses() {
        val s = start()
        val vm = s.vm()
        s.watch(vm)
        rule.waitForText("FR: Info Continu")
        // Fullscreen plays the same URL the view model chose.
        assertEquals(vm.playUrl, vm.currentUrl)
        click("Zoom")
        click("150 %")
        // The zoom option and the 150 % size are saved as 4 and 1.5.
        assertEquals(4 to 1.5f, prefs().resizeMode to prefs().subScale)
        // The resize mode also reaches the PlayerView in the window.
        s.onActivity { assertEquals(4, it.window.decorView.playerView()!!.resizeMode) }
        // Back closes fullscreen instead of leaving the activity.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertFalse(vm.fullscreen)
    }

    @Test fun resumeSeeksToItsPointOnceTheMediaPlays() {
        val s = start()
        val vm = s.vm()
        // The intro clip is the one medium that plays under Robolectric.
        val clip = "android.resource://com.galvilio.iptv/${R.raw.intro}"
        // The item asks to resume at 600 ms. The seek waits in pendingSeekMs until the clip plays,
        // and performing it resets the value to 0.
        s.onActivity { vm.resumePlay(ResumeItem(clip, "Clip", null, 600, 1000)) }
        rule.waitFor { vm.pendingSeekMs == 0L }
        assertTrue(vm.player!!.currentPosition >= 600)
    }

    @Test fun trackChoiceOverridesTheChosenTrackAndTurnsSubtitlesOff() {
        val s = start()
        val exo = s.vm().player!!
        // Each group holds one format per label, all handled, with only the first track selected.
        fun group(mime: String, vararg labels: String) = Tracks.Group(TrackGroup(*labels.map { Format.Builder().setSampleMimeType(mime).setLabel(it).build() }.toTypedArray()),
            false, IntArray(labels.size) { C.FORMAT_HANDLED }, BooleanArray(labels.size) { it == 0 })
        val audio = group(MimeTypes.AUDIO_AAC, "Français", "English")
        val tracks = Tracks(listOf(audio, group(MimeTypes.TEXT_VTT, "Sous-titres FR")))
        // setContent replaces the app's screens with just the two pickers, wired to the real
        // player.
        s.onActivity { it.setContent { Column { TrackChoice("Audio", tracks, C.TRACK_TYPE_AUDIO, exo); TrackChoice("ST", tracks, C.TRACK_TYPE_TEXT, exo) } } }
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Aucun").performClick()
        // Choosing English overrides the audio group to index 1, while "Aucun" turns text tracks
        // off as a type rather than overriding one.
        assertEquals(listOf(1), exo.trackSelectionParameters.overrides[audio.mediaTrackGroup]!!.trackIndices)
        assertTrue(C.TRACK_TYPE_TEXT in exo.trackSelectionParameters.disabledTrackTypes)
    }

    @Test fun leavingWhileWatchingEntersPictureInPictureElseStopPauses() {
        val s = start()
        val vm = s.vm()
        val leave = { s.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) } }
        // Picture in picture is declared supported, so the two leave calls differ only in whether
        // something is being watched.
        s.onActivity { shadowOf(it.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true) }
        leave()
        // Nothing is playing, so leaving does not enter picture in picture.
        s.onActivity { assertFalse(it.isInPictureInPictureMode) }
        // Stopping the activity pauses the player.
        s.moveToState(Lifecycle.State.CREATED)
        assertFalse(vm.player!!.playWhenReady)
        s.moveToState(Lifecycle.State.RESUMED)
        s.watch(vm)
        leave()
        // With the channel in fullscreen, leaving enters picture in picture.
        s.onActivity { assertTrue(it.isInPictureInPictureMode) }
    }

    @Test fun playbackErrorsRetrySixTimesBackingOffOneSecondEachUpToFive() {
        val s = start()
        val vm = s.vm()
        var errors = 0
        // Counts every error the player reports, the first one and one per retry.
        s.onActivity { vm.player!!.addListener(object : Player.Listener { override fun onPlayerError(error: PlaybackException) { errors++ } }) }
        s.watch(vm) // the stand-in's stream does not decode
        rule.waitForText("Reconnexion…")
        rule.waitFor(60_000) { !vm.reconnecting }
        // The first error and six failing retries give seven errors, and retryCount ends at 6.
        assertEquals(6 to 7, vm.retryCount to errors)
        // runTest's virtual clock measures how long retryPlayback waits: one second per count,
        // capped at five, so counts 1, 3, 5 and 8 wait 1000, 3000, 5000 and 5000 ms.
        for ((count, ms) in listOf(1 to 1000L, 3 to 3000L, 5 to 5000L, 8 to 5000L)) runTest {
            vm.retryCount = count
            vm.retryPlayback(vm.player!!, vm.playUrl!!)
            assertEquals(ms, currentTime)
        }
    }

    @Test fun sleepTimerSetsItsDeadlineAndStopsPlaybackWhenDue() {
        val s = start()
        val vm = s.vm()
        openSettings()
        val before = System.currentTimeMillis()
        click("30 min")
        // The deadline is 1800000 ms (30 minutes) after the click, bounded by the clock read
        // before and after it.
        assertTrue(vm.sleepDeadline in before + 1_800_000..System.currentTimeMillis() + 1_800_000)
        click("Désactivée")
        // Turning the timer off stores 0.
        assertEquals(0L, vm.sleepDeadline)
        s.watch(vm)
        // Sets the deadline half a second ahead while watching.
        s.onActivity { vm.sleepDeadline = System.currentTimeMillis() + 500 }
        rule.waitFor { !vm.fullscreen }
        // When the timer is due, fullscreen closes, the player goes idle and the current URL is
        // cleared.
        rule.waitFor { vm.player!!.playbackState == Player.STATE_IDLE && vm.currentUrl == null }
        rule.mainClock.advanceTimeBy(6000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) // a pending retry's back-off
        // Even after the longest back-off has had time to run, the player is still idle and not
        // set to play.
        assertEquals(false to Player.STATE_IDLE, vm.player!!.playWhenReady to vm.player!!.playbackState)
    }

    @Test fun pinCheckTakesHashedAndOldPlainPins() {
        val p = prefs()
        assertTrue(p.checkKidsPin("0000")) // no PIN set
        p.kidsPin = "1234"
        // Setting a PIN stores another form of it: only the right digits pass, and the stored
        // value differs from them.
        assertTrue(p.checkKidsPin("1234") && !p.checkKidsPin("4321") && p.kidsPin != "1234")
        // Writes plain digits straight to the file and key that Prefs reads; commit makes the
        // write visible before the check.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("iptv_prefs", 0).edit().putString("kids_pin", "4321").commit()
        // A plain stored PIN is compared as it is, and the one set before is replaced.
        assertTrue(p.checkKidsPin("4321") && !p.checkKidsPin("1234"))
    }

    @Test fun settingsReloadChangeAccountIntroStartSectionAndLogOut() {
        val s = start()
        val vm = s.vm()
        openSettings()
        // "Activée" turns the intro on, which is stored as introOff false.
        click("Activée")
        click("TV en direct", 2) // 0 is the sidebar's, 1 the hidden categories' kind
        assertEquals(false to "live", prefs().introOff to prefs().startSection)
        click("Recharger le catalogue")
        // The reload flag is set as soon as the button is pressed.
        assertTrue(vm.reloadingCatalog)
        click("Changer de compte")
        rule.waitForText("SE CONNECTER")
        // Back from the login form returns to the settings with the account still stored; logging
        // out then clears it.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Se déconnecter")
        click("Se déconnecter")
        rule.waitForText("SE CONNECTER")
        assertNull(prefs().getAccount())
    }

    @Test fun settingsFindsTheUpdateDownloadsChecksAndInstalls() {
        val s = start(update = true)
        // The update prompt comes before home, which is why start did not wait for "Mes chaînes".
        rule.waitForText("Plus tard")
        rule.onNodeWithText("Plus tard").performClick()
        rule.waitForText("Mes chaînes")
        openSettings()
        click("Rechercher une mise à jour")
        // The check from the settings finds the version the server offers.
        rule.waitForText("Version 1.1.0")
        click("Installer")
        rule.waitForText("Valide l'installation", substring = true)
        var intent: Intent? = null
        // The installer intent is started only after the download and check, so it is polled for.
        rule.waitFor { s.onActivity { intent = shadowOf(it.application).nextStartedActivity }; intent != null }
        assertEquals("application/vnd.android.package-archive", intent!!.type)
    }

    @Test fun everythingStoredSurvivesARestart() {
        val s = start()
        val vm = s.vm()
        val movie = VodStream("Film", 501, null, "7.4", "10", "mp4")
        s.onActivity {
            vm.toggleFavoriteChannel(info); vm.toggleFavoriteMovie(movie)
            vm.toggleFavorite(SeriesStream("Série", 701, null, "8.2", "20"))
            // A recording of a programme with a fixed future start and stop, on the channel
            // favourited above.
            vm.toggleRecording(EpgItem("VGl0cmU=", "2030-01-01 20:00:00", "1893528000", "1893531600"), info)
            // Playing the movie and recording 120 s of a one-hour run leaves a resume entry and
            // counts one view under the movie's "10".
            vm.playVod(movie); vm.recordResume(120_000, 3_600_000)
            vm.toggleHiddenCat("live", "2"); vm.toggleHiddenCat("vod", "11"); vm.toggleHiddenCat("series", "22")
            vm.setKids(true); vm.saveKidsPin("1234"); vm.setPlayerOpts(1.25f, 3)
        }
        // The new launch passes an empty seed, so only what the first launch and the calls above
        // stored is there.
        s.close()
        val again = launch { }.also { rule.waitForText("Mes chaînes") }.vm()
        // A new activity gets its own view model, so everything checked below was read back from
        // storage.
        assertNotEquals(vm, again)
        with(again) {
            assertEquals("demo", repo?.account?.username)
            assertEquals(listOf(101L), favoriteChannels.map { it.streamId })
            assertTrue(isFavoriteMovie(501) && isFavorite(701) && favoriteMovieObjs.single().streamId == 501L)
            assertEquals("Titre", recordings.single().title)
            assertEquals(120_000L, resumeList.single().positionMs)
            assertEquals(mapOf("10" to 1), watchVod)
            assertEquals(listOf(setOf("2"), setOf("11"), setOf("22")), listOf(hiddenLive, hiddenVod, hiddenSeries))
            assertTrue(kidsMode && kidsPinSet && checkKidsPin("1234") && !checkKidsPin("0000"))
            assertEquals(1.25f to 3, subtitleScale to resizeMode)
        }
    }
}
