/*
 * Hands the player's scale and mode values to prefs.setPlayerOpts together, as one call.
 */
package com.galvilio.iptv

import com.galvilio.iptv.data.Prefs

internal class PlayerOptsSaver(private val prefs: Prefs) : (Float, Int) -> Unit {
    override fun invoke(scale: Float, mode: Int) { prefs.setPlayerOpts(scale, mode) }
}
