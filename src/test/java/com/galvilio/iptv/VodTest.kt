/*
 * Drives the movie, series, adult, my-list and home screens through the Compose test rule, and
 * checks both what the screen shows and what ends up in AppViewModel and Prefs. Most tests call
 * open(). It launches with the intro off, the demo account saved and optional Prefs seeding, waits
 * for "Mes chaînes", and then returns the activity's own AppViewModel, so assertions read the same
 * state the screens changed. The other tests build an AppViewModel directly and set its category
 * and movie lists by hand. They check filtering, home rows, suggestions and the resume list with
 * no UI at all.
 */
package com.galvilio.iptv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.data.ResumeItem
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo
import com.galvilio.iptv.ui.AppViewModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Movies, series, adult section, my list and home rows, from MainActivity against stubs/. */
class VodTest : AppTest() {
    /**
     * The seed block runs after the demo account is saved, so a test can add or override settings
     * such as kidsPin or the resume and favourite JSON.
     */
    private fun open(seed: Prefs.() -> Unit = {}): AppViewModel {
        val scenario = launch { introOff = true; saveAccount(Servers.demo); seed() }
        rule.waitForText("Mes chaînes")
        lateinit var vm: AppViewModel
        // ViewModelProvider on the activity returns the instance its screens use, not a new one,
        // and onActivity runs the block before returning, so vm is set when open() returns it.
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun cat(id: String, name: String) = Category(id, name)
    /**
     * Only the id, the category and the rating vary. The name is "V" plus the id, there is no
     * icon, and the container is mp4. The filtering, row and suggestion tests below read only
     * streamId and categoryId.
     */
    private fun vod(id: Long, cat: String, rating: String = "7.0") = VodStream("V$id", id, null, rating, cat, "mp4")

    @Test fun moviesCategoryPageFavouriteAndPlay() {
        val vm = open()
        rule.nav("Films")
        rule.waitForText("TOP 2025")
        // Adult categories are expected only under Adultes, so the movie category list must not
        // show ADULT XXX even though no PIN is set.
        assertFalse(rule.shows("ADULT XXX"))
        click("TOP 2025")
        rule.waitForText("Horizon 2025")
        click("Horizon 2025")
        rule.waitForText("Une mission spatiale française vers Mars.")
        assertTrue(rule.shows("Science-fiction", substring = true))
        click("Ajouter à ma liste")
        rule.waitForText("Retirer de ma liste")
        // Favourite movies are kept as a set of stream ids in string form, so stream 505 is stored
        // as "505".
        assertEquals(setOf("505"), prefs().favoriteMovies)
        click("Lecture")
        rule.waitForIdle()
        assertTrue(vm.fullscreen && vm.fsTitle == "Horizon 2025")
        // The expected URL is server/movie/user/password/id.container, which gives
        // demo/demo/505.mkv here.
        assertEquals("${Servers.stub.url}/movie/demo/demo/505.mkv", vm.playUrl)
    }

    @Test fun seriesSeasonsEpisodesAndFavourite() {
        val vm = open()
        rule.nav("Séries")
        rule.waitForText("Les Gardiens de Brest")
        assertFalse(rule.shows("ADULT +18"))
        click("Les Gardiens de Brest")
        rule.waitForText("3. Tempête")
        // "3. Tempête" above shows that season 1 opens first; clicking Saison 2 must replace it
        // with that season's episodes.
        click("Saison 2")
        rule.waitForText("1. Retour au port")
        click("Ajouter à ma liste")
        assertEquals(setOf("701"), prefs().favoriteSeries)
        click("2. L'Île aux brumes")
        rule.waitForIdle()
        // The fullscreen title is the bare episode title, without the "2. " number the list shows.
        assertTrue(vm.fullscreen && vm.fsTitle == "L'Île aux brumes")
        assertEquals("${Servers.stub.url}/series/demo/demo/1005.mkv", vm.playUrl)
        // Playing an episode adds one view under the series' category id, "20", in watchSeries.
        assertEquals(mapOf("20" to 1), vm.watchSeries)
        // A series whose info the server sends as an empty array still lists its episodes.
        rule.runOnIdle { vm.closeFullscreen() }
        click("Retour")
        click("ENFANTS SÉRIES")
        rule.waitForText("Mini Chefs")
        click("Mini Chefs")
        rule.waitForText("2. Le gâteau")
    }

    @Test fun adultLockedUntilPinThenPlaysOutOfResumeAndStats() {
        // kidsPin is the code the adult lock asks for.
        val vm = open { kidsPin = "1234" }
        rule.nav("Adultes")
        rule.waitForText("Section verrouillée")
        rule.onNodeWithText("Code PIN").performTextInput("0000")
        click("Déverrouiller")
        rule.waitForText("Code PIN incorrect.")
        assertFalse(rule.shows("Nuit Blanche XXX"))
        // The field is cleared first because performTextInput appends, and "0000" followed by
        // "1234" would give "00001234".
        rule.onNodeWithText("Code PIN").performTextClearance()
        rule.onNodeWithText("Code PIN").performTextInput("1234")
        click("Déverrouiller")
        rule.waitForText("Nuit Blanche XXX")
        click("Nuit Blanche XXX")
        // This records 10 minutes into a one-hour title (600_000 of 3_600_000 ms), which would
        // normally be kept for resuming.
        rule.runOnIdle { vm.recordResume(600_000, 3_600_000) }
        assertEquals("${Servers.stub.url}/movie/demo/demo/511.mp4", vm.playUrl)
        assertTrue(vm.fullscreen && vm.playingIsAdult)
        // The adult title leaves no trace: no watch count, no resume entry in memory, and no
        // resume JSON written to Prefs.
        assertTrue(vm.watchVod.isEmpty() && vm.resumeList.isEmpty())
        assertNull(prefs().resumeJson)
    }

    @Test fun adultOpensAtOnceWithoutPin() {
        // With no kidsPin saved, the Adultes section is expected to skip the lock screen and list
        // its titles at once.
        open()
        rule.nav("Adultes")
        rule.waitForText("Passion Interdite XXX")
    }

    @Test fun myListOpensFavouritesAndResumesAtTheSavedPoint() {
        val url = "${Servers.stub.url}/movie/demo/demo/508.mp4"
        val vm = open {
            // For each kind of favourite, both the id set and the JSON list of items are seeded.
            favoriteMovies = setOf("503"); favMoviesJson = Gson().toJson(listOf(VodStream("La Forêt Magique", 503, null, "7.9", "11", "mp4")))
            favoriteSeries = setOf("702"); favSeriesJson = Gson().toJson(listOf(SeriesStream("Le Bureau des Secrets", 702, null, "7.6", "20")))
            // The saved point is 754_000 ms, that is 12 min 34 s, into a 90-minute (5_400_000 ms)
            // film.
            resumeJson = Gson().toJson(listOf(ResumeItem(url, "Les Vendanges", null, 754_000, 5_400_000)))
        }
        rule.nav("Ma liste")
        rule.waitForText("Films favoris")
        // This invokes the node's click semantics action directly rather than sending a touch
        // gesture at its bounds.
        rule.onNodeWithText("Le Bureau des Secrets").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Des espions français à Genève.")
        rule.onNodeWithText("Retirer de ma liste").assertExists()
        click("Retour")
        click("La Forêt Magique")
        rule.waitForText("Deux enfants découvrent une forêt qui parle.")
        click("Retour")
        click("Les Vendanges")
        rule.waitForIdle()
        assertTrue(vm.fullscreen)
        // Resuming must play the saved URL with pendingSeekMs set to the stored position.
        assertEquals(url to 754_000L, vm.playUrl to vm.pendingSeekMs)
    }

    @Test fun homeShowsResumeAndSuggestionsAndOpensAPage() {
        val vm = open {
            resumeJson = Gson().toJson(listOf(ResumeItem("${Servers.stub.url}/movie/demo/demo/502.mkv", "Film repris", null, 90_000, 5_400_000)))
            // Three views in category "13" give the "Pour vous" row a category to rank by.
            setWatchStats("vod", mapOf("13" to 3))
        }
        rule.waitForText("Film repris")
        // The home data arrives asynchronously, so the test waits for the movie list and all three
        // home rows before scrolling.
        rule.waitFor { vm.movies.isNotEmpty() && vm.homeRowData.size == 3 }
        // onNode needs exactly one match, so this expects a single scrollable container holding
        // the rows.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Pour vous"))
        rule.waitForText("Les Vendanges")
        click("Les Vendanges")
        rule.waitForText("Lecture")
        // "Les Vendanges" is stream 508, the same id its resume URL uses in the previous test.
        assertEquals(508L, vm.selectedMovie?.streamId)
        // A page stays in the section that opened it.
        rule.nav("Séries")
        rule.waitForText("Les Gardiens de Brest")
        click("Les Gardiens de Brest")
        rule.waitForText("3. Tempête")
        // After a series page is opened under Séries, Ma liste must still show its own content
        // ("Reprendre") and not that page.
        rule.nav("Ma liste")
        rule.waitForText("Reprendre")
    }

    @Test fun visibleListsFollowHiddenAdultAndKidsMode() {
        // No activity or repo is involved here: the lists are set directly and the visible*
        // filters are read back.
        val vm = AppViewModel()
        vm.vodCats = listOf(cat("10", "NETFLIX FR"), cat("11", "DISNEY+ FR"), cat("14", "ADULT XXX"))
        vm.seriesCats = listOf(cat("20", "NETFLIX SÉRIES"), cat("21", "ENFANTS SÉRIES"), cat("22", "ADULT +18"))
        vm.movies = listOf(vod(1, "10"), vod(2, "11"), vod(3, "14"))
        fun seen() = listOf(vm.visibleVodCats().map { it.categoryId }, vm.visibleSeriesCats().map { it.categoryId },
            vm.visibleMovies().map { it.categoryId })
        // By default the adult categories 14 and 22 are left out, and movie 3 is left out with its
        // category.
        assertEquals(listOf(listOf("10", "11"), listOf("20", "21"), listOf("10", "11")), seen())
        // The first argument picks the section, "vod" or "series"; the call hides the category in
        // that section.
        vm.toggleHiddenCat("vod", "10"); vm.toggleHiddenCat("series", "21")
        assertEquals(listOf(listOf("11"), listOf("20"), listOf("11")), seen())
        vm.adultUnlocked = true
        // Unlocking adds the adult categories back, while the hidden categories 10 and 21 stay
        // hidden.
        assertEquals(listOf(listOf("11", "14"), listOf("20", "22"), listOf("11", "14")), seen())
        vm.kidsMode = true
        // Kids mode keeps only DISNEY+ FR among movies. No series remain, because 20 and 22 drop
        // out in kids mode and 21 is still hidden.
        assertEquals(listOf(listOf("11"), emptyList(), listOf("11")), seen())
    }

    @Test fun homeRowsPerPlatformThenKidsRows() {
        val vm = open()
        rule.waitFor { vm.homeRowData.size == 3 }
        // Expects a "Tendances" row first, then one row per platform category found in the server
        // data.
        assertEquals(listOf("Tendances", "Netflix", "Disney+"), vm.homeRowData.map { it.title })
        // The Netflix row is expected to list 502 before 501.
        assertEquals(listOf(502L, 501L), vm.homeRowData[1].movies.map { it.streamId })
        // The test reloads the rows itself after switching kids mode on, then waits for the new
        // row's title on screen.
        rule.runOnIdle { vm.setKids(true); vm.loadHomeRows() }
        rule.waitForText("DISNEY+ FR")
        assertEquals(listOf("DISNEY+ FR"), vm.homeRowData.map { it.title })
    }

    @Test fun homeRowsMatchMaxOnlyAsAWholeWord() {
        val vm = AppViewModel()
        vm.vodCats = listOf(cat("1", "MAX FR"), cat("2", "MAXIMUM ACTION"), cat("3", "NETFLIX FR"))
        vm.movies = listOf(vod(1, "1", "6.0"), vod(2, "2", "9.0"), vod(3, "3"))
        // "MAXIMUM ACTION" contains MAX only inside a word, so its 9.0 movie is excluded. "MAX FR"
        // yields "Top HBO Max", which is expected after "Top Netflix".
        assertEquals(listOf("Top Netflix" to listOf(3L), "Top HBO Max" to listOf(1L)),
            vm.homeRows().map { it.title to it.movies.map { m -> m.streamId } })
    }

    @Test fun suggestionsFollowWatchStats() {
        // playVod is called below, so a repo for the demo account is set first.
        val vm = AppViewModel().apply { repo = XtreamRepo(Servers.demo) }
        vm.vodCats = listOf(cat("10", "NETFLIX FR"), cat("13", "FRANCE | FILMS"), cat("14", "ADULT XXX"))
        vm.movies = listOf(vod(1, "10", "7.4"), vod(2, "10", "6.8"), vod(3, "13", "5.8"), vod(4, "13", "8.0"), vod(5, "14", "9.0"))
        // With no watch stats, suggestions are all visible movies, which here means every movie
        // except adult movie 5.
        assertEquals(vm.visibleMovies(), vm.suggestedMovies())
        repeat(2) { vm.playVod(vm.movies[2]) }
        vm.playVod(vm.movies[4])
        // Two plays of movie 3 count 2 for category "13". The play of adult movie 5 counts
        // nothing.
        assertEquals(mapOf("13" to 2), vm.watchVod)
        // Suggestions narrow to the most-watched category, with 4 (rated 8.0) before 3 (rated
        // 5.8).
        assertEquals(listOf(4L, 3L), vm.suggestedMovies().map { it.streamId })
    }

    @Test fun resumeKeepsUnfinishedVodOnlyNewestFirstAtMostTen() {
        val vm = AppViewModel()
        var saved: List<ResumeItem>? = null
        vm.resumePersist = { saved = it }
        // Each call records a position out of a 1_000_000 ms duration, using the URL as both key
        // and title.
        fun rec(url: String, pos: Long) { vm.playUrl = url; vm.fsTitle = url; vm.recordResume(pos, 1_000_000) }
        vm.fsLive = false
        // "a" is only 59 s in and "b" is 95% through, so neither is kept.
        rec("a", 59_000); rec("b", 950_000)
        assertTrue(vm.resumeList.isEmpty())
        (1..12).forEach { rec("m$it", 120_000) }
        // Twelve unfinished titles keep only the ten newest, m12 down to m3, with the newest
        // first.
        assertEquals((12 downTo 3).map { "m$it" }, vm.resumeList.map { it.url })
        rec("m5", 960_000)
        rec("m3", 300_000)
        // m5 at 96% is dropped as finished, and m3 moves to the front when recorded again, which
        // leaves nine entries.
        assertEquals(listOf("m3", "m12", "m11", "m10", "m9", "m8", "m7", "m6", "m4"), vm.resumeList.map { it.url })
        assertEquals(300_000L, vm.resumeList[0].positionMs)
        val before = vm.resumeList
        // Live playback is never added to the resume list.
        vm.fsLive = true; rec("live", 300_000)
        // Adult playback is never added to the resume list either.
        vm.fsLive = false; vm.playingIsAdult = true; rec("adult", 300_000)
        assertEquals(before, vm.resumeList)
        // resumePersist received the list from the last real change, and the ignored calls did not
        // persist anything new.
        assertEquals(before, saved)
    }

    @Test fun favouritesToggleBothWaysThroughPrefs() {
        val vm = open()
        val v = VodStream("Le Dernier Train", 501, null, "7.4", "10", "mp4")
        val s = SeriesStream("Mini Chefs", 704, null, "6.4", "21")
        // The toggles run on the UI thread after pending work settles, and the Prefs are read
        // afterwards.
        rule.runOnIdle { vm.toggleFavoriteMovie(v); vm.toggleFavorite(s) }
        assertEquals(setOf("501") to setOf("704"), prefs().favoriteMovies to prefs().favoriteSeries)
        assertTrue(prefs().favMoviesJson!!.contains("Le Dernier Train") && prefs().favSeriesJson!!.contains("Mini Chefs"))
        rule.runOnIdle { vm.toggleFavoriteMovie(v); vm.toggleFavorite(s) }
        assertTrue(prefs().favoriteMovies.isEmpty() && prefs().favoriteSeries.isEmpty())
        // Emptied favourites are saved as an empty JSON array, not removed.
        assertEquals("[]" to "[]", prefs().favMoviesJson to prefs().favSeriesJson)
        assertFalse(vm.isFavoriteMovie(501) || vm.isFavorite(704))
    }
}
