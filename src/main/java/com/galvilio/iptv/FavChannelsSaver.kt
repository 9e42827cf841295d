/*
 * Turns the favourite channel list into JSON with a new Gson and stores it in
 * prefs.favChannelsJson.
 */
package com.galvilio.iptv

import com.google.gson.Gson
import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.Prefs

internal class FavChannelsSaver(private val prefs: Prefs) : (List<LiveStream>) -> Unit {
    override fun invoke(it: List<LiveStream>) { prefs.favChannelsJson = Gson().toJson(it) }
}
