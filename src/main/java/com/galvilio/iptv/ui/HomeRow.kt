package com.galvilio.iptv.ui

import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.VodStream

/**
 * One Home row with its title, movie list and series list, cached through HOMEROWS_T.
 * Either list may be empty, but homeRows never builds a row where both are empty.
 */
data class HomeRow(val title: String, val movies: List<VodStream>, val series: List<SeriesStream>)
