/*
 * Top-level screen of the app. While the view model's screen is LOGIN it shows the login form;
 * otherwise it shows a sidebar of sections beside the selected section, with a reminder banner,
 * the fullscreen player and a sleep timer layered above. Persisted values arrive as parameters and
 * are copied, with their save callbacks, into the AppViewModel on the first composition; from then
 * on the sections read and change only vm state. A sidebar click switches vm.section, and the home
 * section loads its rows and lets a poster replace them with a detail page.
 */
package com.galvilio.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvilio.iptv.data.Account
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.Recording
import com.galvilio.iptv.data.ResumeItem
import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.VodStream

/**
 * The sidebar shows entries in this list's order; each NavItem pairs a Section with its French
 * label and icon.
 */
internal val navItems = listOf(
    NavItem(Section.HOME, "Accueil", Icons.Filled.Home),
    NavItem(Section.LIVE, "TV en direct", Icons.Filled.LiveTv),
    NavItem(Section.GUIDE, "Guide TV", Icons.Filled.CalendarMonth),
    NavItem(Section.CHANNELS, "Mes chaînes", Icons.Filled.Tv),
    NavItem(Section.MOVIES, "Films", Icons.Filled.Movie),
    NavItem(Section.SERIES, "Séries", Icons.Filled.Star),
    NavItem(Section.MYLIST, "Ma liste", Icons.Filled.Favorite),
    NavItem(Section.RECORDINGS, "Enregistrements", Icons.Filled.FiberManualRecord),
    NavItem(Section.ADULT, "Adultes", Icons.Filled.Lock),
    NavItem(Section.SETTINGS, "Paramètres", Icons.Filled.Settings),
)

/** The app after splash and update gate: the login form, or the sections beside the sidebar. */
@Composable
fun App(
    vm: AppViewModel,
    crashReport: String?,
    onCrashClear: () -> Unit,
    onLogout: () -> Unit,
    onWatchingChange: (Boolean) -> Unit,
    savedAccount: Account?,
    onConnect: (Account) -> Unit,
    onLoginBack: () -> Unit,
    introOff: Boolean,
    onIntroOff: (Boolean) -> Unit,
    startSection: String,
    onStartSection: (String) -> Unit,
    savedFavChannels: List<LiveStream>,
    onSaveFavChannels: (List<LiveStream>) -> Unit,
    savedHiddenCatsLive: Set<String>,
    savedHiddenCatsMovies: Set<String>,
    onSaveHiddenCats: (String, Set<String>) -> Unit,
    savedKidsMode: Boolean,
    savedKidsPinHash: String?,
    onSaveKidsMode: (Boolean) -> Unit,
    onSaveKidsPin: (String?) -> Unit,
    checkKidsPin: (String) -> Boolean,
    savedFavoriteMovies: Set<String>,
    onSaveFavoriteMovies: (Set<String>) -> Unit,
    savedFavoriteSeries: Set<String>,
    onSaveFavoriteSeries: (Set<String>) -> Unit,
    savedFavMovies: List<VodStream>,
    onSaveFavMovies: (List<VodStream>) -> Unit,
    savedFavSeries: List<SeriesStream>,
    onSaveFavSeries: (List<SeriesStream>) -> Unit,
    savedRecordings: List<Recording>,
    onSaveRecordings: (List<Recording>) -> Unit,
    savedResume: List<ResumeItem>,
    onSaveResume: (List<ResumeItem>) -> Unit,
    savedWatchStats: (String) -> Map<String, Int>,
    onSaveWatchStats: (String, Map<String, Int>) -> Unit,
    savedPlayerOpts: Pair<Float, Int>,
    onSavePlayerOpts: (Float, Int) -> Unit,
) {
    // Stored values into the view model's state and the savers as its persist callbacks, once.
    remember {
        // remember has no keys, so this block never runs again: later values of these saved
        // parameters do not reach the view model, which owns the state from here on.
        vm.favoriteChannels = savedFavChannels; vm.favChanPersist = onSaveFavChannels
        vm.hiddenLive = savedHiddenCatsLive; vm.hiddenVod = savedHiddenCatsMovies; vm.hiddenPersist = onSaveHiddenCats
        // Only whether a PIN hash exists reaches the view model; checking a PIN is left to
        // checkKidsPin.
        vm.kidsMode = savedKidsMode; vm.kidsPinSet = !savedKidsPinHash.isNullOrBlank()
        vm.kidsPersist = onSaveKidsMode; vm.kidsPinSave = onSaveKidsPin; vm.kidsPinCheck = checkKidsPin
        vm.favoriteSeries = savedFavoriteSeries; vm.favPersist = onSaveFavoriteSeries
        vm.favoriteMovies = savedFavoriteMovies; vm.favMoviePersist = onSaveFavoriteMovies
        vm.favoriteMovieObjs = savedFavMovies; vm.favMovieObjsPersist = onSaveFavMovies
        vm.favoriteSeriesObjs = savedFavSeries; vm.favSeriesObjsPersist = onSaveFavSeries
        vm.recordings = savedRecordings; vm.recPersist = onSaveRecordings
        vm.resumeList = savedResume; vm.resumePersist = onSaveResume
        // Watch statistics are read under two keys, "vod" and "series", into separate maps, and
        // the one saver takes the key back as its first argument.
        vm.watchVod = savedWatchStats("vod"); vm.watchSeries = savedWatchStats("series"); vm.watchPersist = onSaveWatchStats
        // savedPlayerOpts.first is the subtitle scale and second the resize mode.
        vm.subtitleScale = savedPlayerOpts.first; vm.resizeMode = savedPlayerOpts.second; vm.playerOptsPersist = onSavePlayerOpts
    }
    // Tells the host of each change of fullscreen, and also of the starting value on the first
    // composition.
    LaunchedEffect(vm.fullscreen) { onWatchingChange(vm.fullscreen) }
    IptvTheme {
        if (vm.screen == Screen.LOGIN) {
            // Opened over a running session (change of account): back returns to it.
            LoginScreen(savedAccount, vm.connecting, vm.loginError, onConnect, if (vm.repo != null) onLoginBack else null)
            // On the login screen the crash report sits at the bottom, over the form.
            if (crashReport != null) Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
                CrashReport(crashReport, onCrashClear)
            }
            // Leaving the theme lambda here means the sections, banner, player and sleep timer are
            // not composed while logging in.
            return@IptvTheme
        }
        AppBackground {
            Row(Modifier.fillMaxSize()) {
                Sidebar(vm)
                // weight(1f) gives the content all the width left beside the 190 dp sidebar.
                Column(Modifier.weight(1f).fillMaxHeight().padding(16.dp)) {
                    if (crashReport != null) CrashReport(crashReport, onCrashClear)
                    // Only the selected section is composed; switching vm.section drops the
                    // previous one.
                    when (vm.section) {
                        Section.HOME -> HomeSection(vm)
                        Section.LIVE -> LiveSection(vm)
                        Section.GUIDE -> GuideSection(vm)
                        Section.CHANNELS -> ChannelsSection(vm)
                        Section.RECORDINGS -> RecordingsSection(vm)
                        Section.MOVIES -> MoviesSection(vm)
                        Section.SERIES -> SeriesSection(vm)
                        Section.MYLIST -> MyListSection(vm)
                        Section.ADULT -> AdultSection(vm)
                        // Settings alone gets the logout, intro and start-section callbacks, which
                        // stay outside the view model.
                        Section.SETTINGS -> SettingsSection(vm, onLogout, introOff, onIntroOff, startSection, onStartSection)
                    }
                }
            }
            // Drawn after the Row inside AppBackground, so the banner lies over the sections.
            ReminderBanner(vm)
        }
        // Composed after AppBackground, so the player covers the whole app, sidebar included.
        if (vm.fullscreen) FullscreenPlayer(vm)
        // Composed on every screen past login, so a set timer keeps running whether the player is
        // open or not.
        SleepTimer(vm)
    }
}

@Composable
private fun Sidebar(vm: AppViewModel) {
    // verticalScroll keeps all ten entries reachable on short screens.
    Column(
        Modifier.width(190.dp).fillMaxHeight().background(IptvColors.sidebar).padding(8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        navItems.forEach { item ->
            val selected = vm.section == item.section
            // A click on another section first closes any open movie or series page and then
            // switches; a click on the current one does nothing.
            Row(
                Modifier.fillMaxWidth()
                    .background(if (selected) IptvColors.accent else Color.Transparent, RoundedCornerShape(10.dp))
                    .tvFocusable({ if (!selected) { vm.closeMovie(); vm.closeSeries(); vm.section = item.section } }, 10)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No content description, since the label beside the icon names the entry.
                Icon(item.icon, null, Modifier.size(18.dp), tint = IptvColors.textPrimary)
                Text(item.label, color = IptvColors.textPrimary, fontSize = 13.sp, maxLines = 1, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/**
 * Shows a crash trace, cut to six lines, with a button that calls onClear.
 */
@Composable
private fun CrashReport(trace: String, onClear: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(IptvColors.bgPanel, RoundedCornerShape(12.dp)).padding(10.dp)) {
        Text("Rapport de plantage", color = IptvColors.liveRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(trace, color = IptvColors.textSecondary, fontSize = 10.sp, maxLines = 6)
        Box(Modifier.background(IptvColors.card, RoundedCornerShape(10.dp)).tvFocusable(onClear, 10).padding(horizontal = 14.dp, vertical = 6.dp)) {
            Text("Effacer le rapport", color = IptvColors.textPrimary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun HomeSection(vm: AppViewModel) {
    // state and scope are passed to homeContentItem, so that item can scroll this list.
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // loadMovies / loadSeries feed the suggestions and the "populaires" rows.
    LaunchedEffect(Unit) { vm.loadHome(); vm.loadMovies(); vm.loadSeries() }
    // A poster opens its movie or series page in place of the rows.
    DetailOr(vm) {
        // Row order: channel content, resume list, rows from vm.homeRowData, then suggestions,
        // then popular movies and popular series.
        LazyColumn(state = state, modifier = Modifier.fillMaxSize()) {
            item(content = homeContentItem(scope, state, vm.favoriteChannels, vm))
            // Clicking a resume card restarts that item through resumePlay.
            item { PosterRow("Reprendre", vm.resumeList) { PosterCard(it.title, it.logo) { vm.resumePlay(it) } } }
            // One list item per entry in homeRowData; each entry brings its own title, movies and
            // series.
            vm.homeRowData.forEach { row -> item { HomeVodRow(vm, row.title, row.movies, row.series) } }
            item { HomeVodRow(vm, "Pour vous", vm.suggestedMovies(), vm.suggestedSeries()) }
            item { HomeVodRow(vm, "Films populaires", vm.homeMovies(), emptyList()) }
            item { HomeVodRow(vm, "Séries populaires", emptyList(), vm.homeSeries()) }
        }
    }
}

/**
 * Movies come first, then series, in a single row.
 */
@Composable
private fun HomeVodRow(vm: AppViewModel, title: String, movies: List<VodStream>, series: List<SeriesStream>) =
    PosterRow(title, movies + series) {
        // The list is built only from VodStream and SeriesStream, and the element type picks the
        // image field and the page to open.
        when (it) {
            is VodStream -> PosterCard(it.name, it.streamIcon) { vm.openMovie(it) }
            is SeriesStream -> PosterCard(it.name, it.cover) { vm.openSeries(it) }
        }
    }

/** A poster with its title under it. */
@Composable
internal fun PosterCard(title: String?, image: String?, onClick: () -> Unit) {
    // 110 dp wide with 4 dp padding each side leaves 102 dp, the poster width below. The padding
    // comes after tvFocusable, so the focus border runs outside it.
    Column(Modifier.width(110.dp).tvFocusable(onClick, 10).padding(4.dp)) {
        Box(Modifier.fillMaxWidth().size(width = 102.dp, height = 150.dp).background(IptvColors.card, RoundedCornerShape(8.dp))) {
            AsyncImage(model = image, contentDescription = null, modifier = Modifier.fillMaxSize())
        }
        // A null title shows a dash.
        Text(title ?: "—", color = IptvColors.textPrimary, fontSize = 11.sp, maxLines = 2)
    }
}
