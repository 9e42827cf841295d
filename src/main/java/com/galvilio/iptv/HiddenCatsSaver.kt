package com.galvilio.iptv

import com.galvilio.iptv.data.Prefs

/**
 * Kind should match the "live", "vod" or "series" keys read at startup.
 */
internal class HiddenCatsSaver(private val prefs: Prefs) : (String, Set<String>) -> Unit {
    override fun invoke(kind: String, ids: Set<String>) { prefs.setHiddenCats(kind, ids) }
}
