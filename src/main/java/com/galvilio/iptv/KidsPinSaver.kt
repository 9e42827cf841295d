/*
 * Writes the kids PIN value to prefs, passing null through unchanged.
 */
package com.galvilio.iptv

import com.galvilio.iptv.data.Prefs

internal class KidsPinSaver(private val prefs: Prefs) : (String?) -> Unit {
    override fun invoke(it: String?) { prefs.kidsPin = it }
}
