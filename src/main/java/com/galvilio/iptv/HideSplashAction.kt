/*
 * Callback given to Splash; setting the remembered flag to false moves the activity's content past
 * the splash.
 */
package com.galvilio.iptv

import androidx.compose.runtime.MutableState

internal class HideSplashAction(
    private val showSplash: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSplash.value = false
    }
}
