/*
 * Creates a fresh Compose state flag that is true unless the intro is turned off in prefs.
 */
package com.galvilio.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.galvilio.iptv.data.Prefs

internal class SplashStateFactory(
    private val prefs: Prefs
) : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(!prefs.introOff)
}
