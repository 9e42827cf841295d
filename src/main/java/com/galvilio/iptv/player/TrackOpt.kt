package com.galvilio.iptv.player

import androidx.compose.runtime.Composable
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.galvilio.iptv.ui.Chip
import com.galvilio.iptv.ui.ChoiceRow

/** One selectable track entry: a track [index] within [group]. */
private data class TrackOpt(val label: String, val group: Tracks.Group, val index: Int, val selected: Boolean)

/** The selectable tracks of one [type] (C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT) among [tracks]. */
private fun trackOpts(tracks: Tracks, type: Int): List<TrackOpt> = tracks.groups.filter { it.type == type }.flatMap { g ->
    (0 until g.length).filter { g.isTrackSupported(it) }.map { i ->
        val f = g.getTrackFormat(i)
        TrackOpt(f.label ?: f.language ?: "Piste ${i + 1}", g, i, g.isTrackSelected(i))
    }
}

/** One chip per track of [type], applied as an override; subtitles also get "Aucun", which turns them off. */
@Composable
fun TrackChoice(title: String, tracks: Tracks, type: Int, p: Player?) {
    val opts = trackOpts(tracks, type)
    if (p == null || opts.isEmpty()) return
    val off = type == C.TRACK_TYPE_TEXT && p.trackSelectionParameters.disabledTrackTypes.contains(type)
    ChoiceRow(title) {
        opts.forEach { o ->
            Chip(o.label, o.selected && !off) {
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, false)
                    .setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.index)).build()
            }
        }
        if (type == C.TRACK_TYPE_TEXT) Chip("Aucun", off) {
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, true).build()
        }
    }
}
