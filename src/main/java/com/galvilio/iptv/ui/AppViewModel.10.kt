package com.galvilio.iptv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvilio.iptv.data.Account
import com.galvilio.iptv.data.Cache
import com.galvilio.iptv.data.EpgItem
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.Recording
import com.galvilio.iptv.data.ResumeItem
import com.galvilio.iptv.data.XtreamRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {

    var repo: XtreamRepo? = null
    var cache: Cache? = null
    var favChanPersist: ((List<LiveStream>) -> Unit)? = null
    var recPersist: ((List<Recording>) -> Unit)? = null
    var resumePersist: ((List<ResumeItem>) -> Unit)? = null

    private val channelNow = mutableStateMapOf<Long, EpgItem?>()
    private val channelEpgList = mutableStateMapOf<Long, List<EpgItem>>()
    val gridScroll = mutableMapOf<String, Int>()   // saved grid scroll positions
    private val guideEpg = mutableStateMapOf<Long, List<EpgItem>>()

    // True while a catalog reload is running.
    var reloadingCatalog by mutableStateOf(false)

    fun connect(account: Account, onSaved: (Account) -> Unit) {
        connecting = true
        loginError = null
        // Captured before repo changes, so the account switch below compares against the account
        // that was active before this call.
        val oldAccount = repo?.account
        val newRepo = XtreamRepo(account)
        viewModelScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { newRepo.auth() }
                // Refused unless the reply reports auth = 1 or an active account status.
                val userInfo = info.userInfo
                val authOk = userInfo != null && userInfo.auth == 1
                if (!authOk) {
                    val active = info.userInfo?.status?.equals("Active", true) == true
                    if (!active) {
                        loginError = "Identifiants refusés."
                        return@launch
                    }
                }
                // Reached only after the auth check passes, so a failed or refused login leaves
                // the previous repo in place.
                repo = newRepo
                onSaved(account) // persist ONLY credentials that authenticated
                movies = emptyList(); series = emptyList(); vodCats = emptyList(); seriesCats = emptyList()
                featuredMovies = emptyList(); featuredSeries = emptyList()
                liveCats = emptyList(); liveChannels = emptyList(); replayChannels = emptyList()
                homeRowData = emptyList(); adultCatMovies = null
                // Saved scroll positions belong to the previous catalog and would point past the
                // end of the new grids.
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
                loginError = "Échec : ${e.message ?: "connexion impossible"}"
            } finally {
                // Runs also after the early return@launch on refused credentials, so the spinner
                // always stops.
                connecting = false
            }
        }
    }

    // Resets the in-memory catalog and the cache, then reloads Home.
    fun reloadCatalog() {
        // Any call made within 1200 ms of the previous one returns here, whether or not loadHome
        // has finished.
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
        repo = XtreamRepo(account)
        screen = Screen.MAIN
        section = Section.HOME
        loadHome()
    }

    // ---------- Loading ----------
    fun loadHome() {
        loadHomeRows()
    }

    fun loadLive() {
        // Without a repo, nothing is loaded and liveCats keeps its value.
        val r = repo ?: return
        viewModelScope.launch {
            try {
                val cats = withContext(Dispatchers.IO) { r.cats("live") }
                liveCats = cats
                // With no categories, firstOrNull gives null and selectCategory runs with a null
                // id.
                selectCategory(cats.firstOrNull()?.categoryId)
            } catch (_: Exception) { }
        }
    }

    fun selectCategory(catId: String?) {
        val r = repo ?: return
        selectedCatId = catId
        // Stays null when catId matches no loaded category, for example before loadLive has filled
        // liveCats.
        selectedCatName = liveCats.firstOrNull { it.categoryId == catId }?.categoryName
        loadingChannels = true
        viewModelScope.launch {
            try {
                // On failure, liveChannels keeps the previous category's list; the finally block
                // still clears loadingChannels.
                liveChannels = withContext(Dispatchers.IO) { r.ch(catId) }
            } catch (_: Exception) { }
            finally { loadingChannels = false }
        }
    }

    fun openCategory(catId: String?) {
        selectCategory(catId)
        // Set at once, while channels are still loading in the background, so the channel view
        // first shows loadingChannels = true.
        showingChannels = true
    }

    fun backToCategories() { showingChannels = false }

}
