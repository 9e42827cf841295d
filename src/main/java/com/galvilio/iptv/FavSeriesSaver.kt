/*
 * Turns the favourite series list into JSON with a new Gson and stores it in prefs.favSeriesJson.
 */
package com.galvilio.iptv

import com.google.gson.Gson
import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.data.SeriesStream

internal class FavSeriesSaver(private val prefs: Prefs) : (List<SeriesStream>) -> Unit {
    override fun invoke(it: List<SeriesStream>) { prefs.favSeriesJson = Gson().toJson(it) }
}
