/*
 * Turns the recordings list into JSON with a new Gson and stores it in prefs.recordingsJson.
 */
package com.galvilio.iptv

import com.google.gson.Gson
import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.data.Recording

internal class RecordingsSaver(private val prefs: Prefs) : (List<Recording>) -> Unit {
    override fun invoke(it: List<Recording>) { prefs.recordingsJson = Gson().toJson(it) }
}
