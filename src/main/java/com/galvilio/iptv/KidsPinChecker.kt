/*
 * Lets the UI test an entered PIN, while Prefs.checkKidsPin decides whether it matches.
 */
package com.galvilio.iptv

import com.galvilio.iptv.data.Prefs

internal class KidsPinChecker(private val prefs: Prefs) : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return prefs.checkKidsPin(it)

    }
}
