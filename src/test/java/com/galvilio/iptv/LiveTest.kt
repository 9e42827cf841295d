/*
 * Drives the app's live-TV side end to end, then checks the view model's rules directly. The UI
 * tests call start, which launches MainActivity with the demo account saved so login is skipped,
 * waits for the home screen and takes the activity's AppViewModel, so assertions can read playUrl,
 * fullscreen, recordings and the like after each click. Timeshift URLs are matched with a pattern
 * because their start time comes from the server's guide. EPG items are built through epg, which
 * Base64-encodes titles before they go into EpgItem. The tests after the rules divider build
 * AppViewModel or XtreamRepo by hand and call their methods with fixed numbers, with no activity
 * involved.
 */
package com.galvilio.iptv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.galvilio.iptv.data.Account
import com.galvilio.iptv.data.EpgItem
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.data.Recording
import com.galvilio.iptv.data.XtreamRepo
import com.galvilio.iptv.ui.AppViewModel
import com.google.gson.Gson
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Live TV, catch-up, replay, guide, recordings, reminders and favourite channels. */
class LiveTest : AppTest() {
    /**
     * Set by start; the tests after the rules divider use their own local view models instead.
     */
    private lateinit var vm: AppViewModel
    /**
     * Unix seconds, the unit the EpgItem and Recording start and stop values are given in below.
     */
    private val now get() = System.currentTimeMillis() / 1000
    private val url get() = Servers.stub.url

    /** Auto-login, then the sidebar entry [section] if given. */
    private fun start(section: String? = null, seed: Prefs.() -> Unit = {}) {
        // The account is saved before seed runs, so a test's seed adds recordings or favourites on
        // top of the auto-login.
        val scenario = launch { introOff = true; saveAccount(Servers.demo); seed() }
        rule.waitForText("Mes chaînes")
        // onActivity runs its block before returning, so vm is set when start returns, and the
        // provider hands back the same instance the screens use.
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        section?.let { rule.nav(it) }
    }
    /**
     * Waiting for idle lets the click's state changes reach the view model and the node tree
     * before the next assertion.
     */
    private fun click(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }
    /**
     * \Q…\E quotes the server URL literally. The start part accepts any date and hour but fixes
     * the minute to 00, and the last segment is the stream id.
     */
    private fun timeshift(min: Int, id: Int) = Regex("\\Q$url\\E/timeshift/demo/demo/$min/\\d{4}-\\d\\d-\\d\\d:\\d\\d-00/$id\\.ts")
    /**
     * Start and stop go in as decimal strings, and at is the optional start text that timeshift
     * URLs are built from.
     */
    private fun epg(title: String, start: Long, stop: Long, at: String? = null) =
        EpgItem(Base64.getEncoder().encodeToString(title.toByteArray()), at, "$start", "$stop")

    @Test fun liveCategoriesChannelsSearchNowPlayFavouriteStepZapAndFullscreen() {
        start("TV en direct")
        rule.waitForText("FRANCE | SPORT"); click("FRANCE | SPORT")
        rule.waitForText("Le Mag du foot") // on now on FR: Sport Premium
        // Typing into the only text field filters the channels by name: "extr" keeps Sport Extrême
        // and drops Sport Premium.
        rule.onNode(hasSetTextAction()).performTextInput("extr"); rule.waitForIdle()
        assertFalse(rule.shows("FR: Sport Premium")); assertTrue(rule.shows("FR: Sport Extrême"))
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.waitForText("FR: Sport Premium"); click("FR: Sport Premium")
        // The live URL is built from the account's user and password and the stream id.
        assertEquals("$url/live/demo/demo/104.ts", vm.playUrl)
        click("☆ Favori")
        assertTrue(vm.isFavoriteChannel(104) && prefs().favChannelsJson!!.contains("\"stream_id\":104"))
        // Stepping down moves from 104 to the next channel, 105, and the previous-channel button
        // then returns to 104.
        click("▼ Chaîne"); assertEquals(105L, vm.playingChannel?.streamId)
        click("↺ Chaîne précédente"); assertEquals("$url/live/demo/demo/104.ts", vm.playUrl)
        click("← Catégories"); rule.waitForText("FRANCE | INFO")
        click("FRANCE | INFO"); rule.waitForText("FR: Info Continu")
        // Fullscreen shows the playing channel, even though the list now shows another category.
        click("Plein écran")
        assertTrue(vm.fullscreen); assertEquals("FR: Sport Premium", vm.fsTitle)
    }

    @Test fun fullscreenStepsAlongTheCategoryAndZapsBack() {
        start("TV en direct")
        rule.waitForText("FRANCE | INFO"); click("FRANCE | INFO")
        rule.waitForText("FR: Info Continu"); click("FR: Info Continu")
        click("Plein écran")
        // Once fullscreen is open, each control text matches more than one node, so the last match
        // is clicked. The step goes from 101 to 102 within the same category.
        rule.onAllNodesWithText("▼ Chaîne").onLast().performClick(); rule.waitForIdle()
        assertEquals("FR: Actu Régions" to "$url/live/demo/demo/102.ts", vm.fsTitle to vm.playUrl)
        rule.onAllNodesWithText("↺ Chaîne précédente").onLast().performClick(); rule.waitForIdle()
        assertEquals("FR: Info Continu", vm.fsTitle)
        assertTrue(vm.fullscreen)
    }

    @Test fun pastProgrammeOfThePlayingChannelPlaysAsCatchUpThenBackToLive() {
        start("TV en direct")
        rule.waitForText("FRANCE | INFO"); click("FRANCE | INFO")
        rule.waitForText("FR: Info Continu"); click("FR: Info Continu")
        // Le Journal is a past programme of the playing channel, so clicking it starts a 60-minute
        // catch-up on 101 instead of changing channel.
        rule.waitForText("Le Journal"); click("Le Journal")
        assertTrue(vm.catchupActive); assertTrue(vm.playUrl!!.matches(timeshift(60, 101)))
        click("Retour au direct")
        assertFalse(vm.catchupActive); assertEquals("$url/live/demo/demo/101.ts", vm.playUrl)
    }

    @Test fun replayListsArchivedChannelsAndPlaysAPastProgramme() {
        start("TV en direct")
        rule.waitForText("Replay"); click("Replay")
        // Replay lists only channels with an archive, so Sport Extrême is missing, and the
        // programme list leaves out the one on air now.
        rule.waitForText("FR: Sport Premium"); assertFalse(rule.shows("FR: Sport Extrême"))
        click("FR: Sport Premium"); rule.waitForText("Football : Ligue 1")
        assertFalse(rule.shows("Le Mag du foot"))
        click("Football : Ligue 1")
        // A replay opens fullscreen on the channel's timeshift URL, here 120 minutes on 104.
        assertTrue(vm.fullscreen); assertEquals("FR: Sport Premium", vm.fsTitle); assertTrue(vm.playUrl!!.matches(timeshift(120, 104)))
    }

    @Test fun guideSchedulesAFutureProgrammeAndPlaysAPastOneAsCatchUp() {
        start("Guide TV")
        // Clicking a future programme in the guide adds a recording and writes it to prefs at
        // once.
        rule.waitForText("Édition spéciale"); click("Édition spéciale")
        assertEquals(listOf("Édition spéciale"), vm.recordings.map { it.title })
        assertTrue(prefs().recordingsJson!!.contains("Édition spéciale"))
        // Clicking a past programme in the guide plays it as catch-up in fullscreen.
        click("Le Journal")
        assertTrue(vm.fullscreen && vm.catchupActive); assertTrue(vm.playUrl!!.matches(timeshift(60, 101)))
    }

    @Test fun guideShowsProgrammesEndingAfterTwoHoursAgoAndStartingWithinTwelveHours() {
        start()
        val n = now
        rule.runOnUiThread {
            // Four items straddle the guide's window. The one that ended exactly 7200 s ago (two
            // hours) is dropped, but the one that ended 7140 s ago is kept. The one starting 43140
            // s ahead (11 h 59) is kept, but the one starting 43260 s ahead (12 h 01) is dropped.
            vm.guideEpg[101] = listOf(epg("Fini depuis 2 h", n - 9000, n - 7200), epg("Fini depuis 1 h 59", n - 9000, n - 7140),
                epg("Dans 11 h 59", n + 43140, n + 46800), epg("Dans 12 h 01", n + 43260, n + 46800))
        }
        rule.nav("Guide TV")
        rule.waitForText("Fini depuis 1 h 59"); assertTrue(rule.shows("Dans 11 h 59"))
        assertFalse(rule.shows("Fini depuis 2 h")); assertFalse(rule.shows("Dans 12 h 01"))
    }

    @Test fun recordingsShowStatusPlayAndDelete() {
        val n = now
        // This one ended an hour ago, so it shows as available; the next one starts an hour ahead,
        // so it shows as scheduled.
        val past = Recording(101, "FR: Info Continu", null, "Le Journal", "2025-01-02 18:00:00", n - 7200, n - 3600)
        val future = Recording(104, "FR: Sport Premium", null, "Sport Soir", "2025-01-02 23:00:00", n + 3600, n + 7200)
        start("Enregistrements") { recordingsJson = Gson().toJson(listOf(past, future)) }
        rule.waitForText("Disponible"); assertTrue(rule.shows("Programmé"))
        rule.onNodeWithContentDescription("Lire").performClick(); rule.waitForIdle()
        // Playback uses the recording's start text with the seconds dropped, and its 3600 s length
        // becomes 60 minutes.
        assertTrue(vm.fullscreen); assertEquals("$url/timeshift/demo/demo/60/2025-01-02:18-00/101.ts", vm.playUrl)
        // Leaving fullscreen brings the list's delete buttons back within reach.
        rule.runOnUiThread { vm.fullscreen = false }
        // Index 1 deletes the second, future recording. The past one stays in the view model, and
        // the saved JSON loses the other.
        rule.onAllNodesWithContentDescription("Supprimer")[1].performClick(); rule.waitForIdle()
        assertEquals(listOf(past), vm.recordings); assertFalse(prefs().recordingsJson!!.contains("Sport Soir"))
    }

    @Test fun reminderBannerZapsToAProgrammeAboutToStart() {
        val n = now
        // A programme starting 120 s from now falls inside the reminder window, so the banner
        // appears shortly after launch.
        start { recordingsJson = Gson().toJson(listOf(Recording(107, "Dessins Animés TV", null, "Petit goûter", null, n + 120, n + 1800))) }
        rule.waitForText("Bientôt : Petit goûter"); click("Regarder")
        // Watching clears the reminder and opens the channel live in fullscreen.
        assertNull(vm.reminder); assertTrue(vm.fullscreen); assertEquals("$url/live/demo/demo/107.ts", vm.playUrl)
    }

    @Test fun favouriteChannelsReorderAndAreKept() {
        val favs = listOf(LiveStream("FR: Info Continu", 101), LiveStream("FR: Sport Premium", 104), LiveStream("Dessins Animés TV", 107))
        start("Mes chaînes") { favChannelsJson = Gson().toJson(favs) }
        // "03" is the third favourite's number, and it only shows once the whole list is drawn.
        rule.waitForText("03")
        // Moving the first favourite down swaps it with the second, so 101, 104, 107 becomes 104,
        // 101, 107 in both the view model and the saved JSON.
        rule.onAllNodesWithContentDescription("Descendre")[0].performClick(); rule.waitForIdle()
        assertEquals(listOf(104L, 101L, 107L), vm.favoriteChannels.map { it.streamId })
        assertEquals(listOf(104L, 101L, 107L), Gson().fromJson(prefs().favChannelsJson, Array<LiveStream>::class.java).map { it.streamId })
    }

    // ---- Rules on the view model ----

    @Test fun timeshiftUrlTakesDateHourMinuteAndWholeMinutesAtLeastOne() {
        val repo = XtreamRepo(Account("x", "http://h:8080/", "u", "p"))
        // The seconds are dropped, and the start becomes date:hour-minute.
        assertEquals("http://h:8080/timeshift/u/p/90/2025-01-02:13-45/7.ts", repo.timeshiftUrl(7, "2025-01-02 13:45:30", 90))
        // A zero length still asks for one minute.
        assertEquals("http://h:8080/timeshift/u/p/1/2025-01-02:13-45/7.ts", repo.timeshiftUrl(7, "2025-01-02 13:45:30", 0))
        val vm = AppViewModel().apply { this.repo = repo; playingChannel = LiveStream("C", 7) }
        // A programme from 1000 to 1150 lasts 150 s. The URL carries 2 whole minutes (2.5 rounded
        // down), while catchupDurMs keeps the exact 150000 ms.
        vm.playCatchup(epg("T", 1000, 1150, "2025-01-02 13:45:30"))
        assertEquals("http://h:8080/timeshift/u/p/2/2025-01-02:13-45/7.ts", vm.playUrl)
        assertEquals(150_000L, vm.catchupDurMs); assertEquals("T", vm.catchupTitle)
    }

    @Test fun recordingToggleAddsThenRemovesAndPersists() {
        // The saver works over real prefs, so the toggle's persistence can be read back.
        val vm = AppViewModel().apply { recPersist = RecordingsSaver(prefs()) }
        val ch = LiveStream("FR: Info Continu", 101); val item = epg("Le Journal", 1000, 4600, "2025-01-02 20:00:00")
        vm.toggleRecording(item, ch)
        assertEquals(listOf(Recording(101, "FR: Info Continu", null, "Le Journal", "2025-01-02 20:00:00", 1000, 4600)), vm.recordings)
        assertTrue(vm.isRecorded(item, ch) && prefs().recordingsJson!!.contains("Le Journal"))
        vm.toggleRecording(item, ch)
        // Removing the last recording saves an empty JSON array rather than clearing the value.
        assertTrue(vm.recordings.isEmpty()); assertEquals("[]", prefs().recordingsJson)
    }

    @Test fun reminderOnlyOneToFiveMinutesAheadAndOncePerProgramme() {
        val vm = AppViewModel(); val n = now
        fun rec(dt: Long) = Recording(101, "C", null, "t$dt", null, n + dt, n + dt + 600)
        // One programme started 30 s ago and one starts 330 s (5.5 minutes) ahead. Both fall
        // outside the one-to-five-minute window, so there is no reminder.
        vm.recordings = listOf(rec(-30), rec(330)); vm.checkReminders(); assertNull(vm.reminder)
        // 200 s ahead is inside the window, so it becomes the reminder.
        vm.recordings += rec(200); vm.checkReminders(); assertEquals("t200", vm.reminder?.title)
        // Clearing the reminder and checking again does not raise the same programme a second
        // time.
        vm.reminder = null; vm.checkReminders(); assertNull(vm.reminder)
    }

    @Test fun channelStepClampsAtTheEndsAndFullscreenStepWrapsAroundFavourites() {
        val vm = AppViewModel().apply { repo = XtreamRepo(Servers.demo) }
        val chans = (1L..3L).map { LiveStream("C$it", it) }
        // play needs repo to build the URL, and channelStep moves within liveChannels.
        vm.liveChannels = chans; vm.play(chans[0])
        // From the first channel, a step of -1 stays on 1, and a step of 5 stops at 3 instead of
        // running past the end.
        vm.channelStep(-1); assertEquals(1L, vm.playingChannel?.streamId)
        vm.channelStep(5); assertEquals(3L, vm.playingChannel?.streamId)
        vm.favoriteChannels = chans
        // fullscreenChannelStep moves within favoriteChannels and wraps around: +1 from 3 goes to
        // 1, then -1 from 1 goes to the last one, C3.
        vm.fullscreenChannelStep(1); assertEquals(1L, vm.playingChannel?.streamId)
        vm.fullscreenChannelStep(-1); assertEquals("C3", vm.fsTitle)
    }
}
