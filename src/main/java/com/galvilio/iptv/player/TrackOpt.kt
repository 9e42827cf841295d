package com.galvilio.iptv.player

import androidx.media3.common.Tracks

/** One selectable track entry: a track [index] within [group]. */
data class TrackOpt(val label: String, val group: Tracks.Group, val index: Int, val selected: Boolean)
