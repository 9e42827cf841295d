/*
 * Turns the favourite movie list into JSON with a new Gson and stores it in prefs.favMoviesJson.
 */
package com.galvilio.iptv

import com.google.gson.Gson
import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.data.VodStream

internal class FavMoviesSaver(private val prefs: Prefs) : (List<VodStream>) -> Unit {
    override fun invoke(it: List<VodStream>) { prefs.favMoviesJson = Gson().toJson(it) }
}
