package com.galvilio.iptv.ui

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.galvilio.iptv.data.EpgItem
import com.galvilio.iptv.data.Episode
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.Recording
import com.galvilio.iptv.data.ResumeItem
import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(UnstableApi::class)
class AppViewModel : ViewModel() {
    private var repo: XtreamRepo? = null
    private var player: ExoPlayer? = null
    private var currentUrl: String? = null

    /** Serienfolge im Vollbild abspielen. */
    fun playEpisode(ep: Episode) {
        val r = repo ?: return
        val id = ep.id ?: return
        // Set on every episode start so recordResume leaves adult series off the resume list.
        playingIsAdult = isAdultSeries(selectedSeries)
        bumpWatch("series", selectedSeries?.categoryId)
        playUrl = r.episodeUrl(id, ep.ext)
        fsLive = false
        fsTitle = ep.title ?: selectedSeries?.name ?: ""
        fsLogo = ep.info?.image ?: selectedSeries?.cover
        fullscreen = true
    }

    /** Aufnahmen: initial setzen + Änderungen persistieren. */
    var recPersist: ((List<Recording>) -> Unit)? = null
    var recordings by mutableStateOf<List<Recording>>(emptyList())

    fun isRecorded(item: EpgItem, channel: LiveStream? = null): Boolean {
        val ch = channel ?: playingChannel ?: return false
        val sid = ch.streamId ?: return false
        // A recording is identified by channel ID plus start time. An unparsable start time never
        // matches.
        val ts = item.startTs?.toLongOrNull() ?: return false
        return recordings.any { it.channelId == sid && it.startTs == ts }
    }

    /** Sendung vormerken (erneuter Aufruf entfernt sie wieder). */
    fun toggleRecording(item: EpgItem, channel: LiveStream? = null) {
        val ch = channel ?: playingChannel ?: return
        val sid = ch.streamId ?: return
        val ts = item.startTs?.toLongOrNull() ?: return
        val end = item.stopTs?.toLongOrNull() ?: return
        // A second call for the same channel and start removes the entry instead of adding a
        // duplicate.
        val dup = recordings.firstOrNull { it.channelId == sid && it.startTs == ts }
        // If the title isn't valid Base64, the raw string is kept.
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
        val r = repo ?: return
        val start = rec.start ?: return
        // Rounds down to whole minutes with a floor of one, so a 3600-second span asks for 60
        // minutes and a 30-second span still asks for 1.
        val durMin = ((rec.stopTs - rec.startTs) / 60).toInt().coerceAtLeast(1)
        val ch = LiveStream(name = rec.channelName, streamId = rec.channelId, streamIcon = rec.channelIcon, tvArchive = 1)
        playingChannel = ch
        playUrl = r.timeshiftUrl(rec.channelId, start, durMin)
        catchupActive = true
        // The playback length uses the exact seconds, not the rounded minutes passed in the URL.
        catchupDurMs = (rec.stopTs - rec.startTs) * 1000L
        catchupTitle = rec.title ?: ""
        fullEpg = emptyList()
        fsTitle = rec.channelName ?: ""
        fsLogo = rec.channelIcon
        fsLive = true
        fullscreen = true
    }

    /** Guide: Sendungsliste pro Kanal vorladen. */
    val guideEpg = androidx.compose.runtime.mutableStateMapOf<Long, List<EpgItem>>()
    fun loadGuideEpg(streamId: Long?) {
        val r = repo ?: return
        streamId ?: return
        // The empty placeholder written below marks the channel as requested, so repeated calls
        // don't fetch again. A failed fetch leaves that empty list in place.
        if (guideEpg.containsKey(streamId)) return
        guideEpg[streamId] = emptyList()
        viewModelScope.launch {
            val resp = withContext(Dispatchers.IO) { r.fetchShortEpg(streamId) }
            guideEpg[streamId] = resp?.listings ?: emptyList()
        }
    }

    /** Catch-up direkt aus dem Guide starten (Kanal ist ggf. nicht "aktiv"). */
    fun playCatchupOn(ch: LiveStream, item: EpgItem) {
        playingChannel = ch
        // A missing streamId maps to -1, which loadGuideEpg never stores, so the list falls back
        // to empty.
        fullEpg = guideEpg[ch.streamId ?: -1] ?: emptyList()
        fsTitle = ch.name ?: ""
        fsLogo = ch.streamIcon
        fsLive = true
        playCatchup(item)
        fullscreen = true
    }

    /** Erinnerung an vorgemerkte Sendungen (Wecker). */
    var reminder by mutableStateOf<Recording?>(null)
    private val remindedKeys = mutableSetOf<String>()
    fun checkReminders() {
        val now = System.currentTimeMillis() / 1000
        // Due means starting within the next 1 to 300 seconds. Each channelId_startTs key fires
        // once for this ViewModel's lifetime, and only one reminder is raised per call.
        val due = recordings.firstOrNull { it.startTs - now in 1..300 && !remindedKeys.contains("${it.channelId}_${it.startTs}") }
        if (due != null) {
            remindedKeys.add("${due.channelId}_${due.startTs}")
            reminder = due
        }
    }

    fun zapToReminder() {
        val rec = reminder ?: return
        reminder = null
        val ch = LiveStream(name = rec.channelName, streamId = rec.channelId, streamIcon = rec.channelIcon, tvArchive = 1)
        play(ch)
        fsTitle = ch.name ?: ""; fsLogo = ch.streamIcon; fsLive = true; fullscreen = true
    }

    /** Resume-Liste (letzte 10 VOD/Serie). */
    var resumePersist: ((List<ResumeItem>) -> Unit)? = null
    var resumeList by mutableStateOf<List<ResumeItem>>(emptyList())
    var pendingSeekMs by mutableStateOf(0L)

    /** Position sichern (z.B. beim Schließen der VOD). Keine Live-/Catch-up-Wiedergabe. */
    fun recordResume(posMs: Long, durMs: Long) {
        if (fsLive) return
        // Adult/Eltern-PIN: Position gehört nicht auf die Resume-Liste — auch nicht, um
        // dort bestehende Einträge wegzuräumen.
        if (playingIsAdult) return
        val url = playUrl ?: return
        // Any entry for the same URL is removed first, so a kept position moves to the front and
        // the list stays capped at 10.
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
        pendingSeekMs = item.positionMs
        epg = emptyList()
        fullscreen = true
    }

    var fullscreen by mutableStateOf(false)
    var fsLive by mutableStateOf(true)
    var fsTitle by mutableStateOf("")
    var fsLogo by mutableStateOf<String?>(null)

    /** Vollbild auf den aktuell laufenden Live-Sender. Kein-Op, wenn nichts läuft. */
    fun openFullscreenLive() {
        if (playUrl == null) return
        fsLive = true
        fsTitle = playingChannel?.name ?: ""
        fsLogo = playingChannel?.streamIcon
        fullscreen = true
    }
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
}
