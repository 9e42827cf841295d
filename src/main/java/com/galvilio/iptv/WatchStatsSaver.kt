/*
 * Saves a map from string keys to integer values under a kind, through prefs.setWatchStats.
 */
package com.galvilio.iptv

import com.galvilio.iptv.data.Prefs

internal class WatchStatsSaver(private val prefs: Prefs) : (String, Map<String, Int>) -> Unit {
    override fun invoke(kind: String, it: Map<String, Int>) { prefs.setWatchStats(kind, it) }
}
