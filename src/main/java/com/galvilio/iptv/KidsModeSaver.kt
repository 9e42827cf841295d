/*
 * Writes the kids-mode on/off choice from the UI into prefs.kidsMode.
 */
package com.galvilio.iptv

import com.galvilio.iptv.data.Prefs

internal class KidsModeSaver(private val prefs: Prefs) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { prefs.kidsMode = it }
}
