/*
 * Turns the resume list into JSON with a new Gson and stores it in prefs.resumeJson.
 */
package com.galvilio.iptv

import com.google.gson.Gson
import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.data.ResumeItem

internal class ResumeSaver(private val prefs: Prefs) : (List<ResumeItem>) -> Unit {
    override fun invoke(it: List<ResumeItem>) { prefs.resumeJson = Gson().toJson(it) }
}
