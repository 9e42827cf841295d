/*
 * Callback for UpdateGate; setting the remembered flag to true lets the activity show App.
 */
package com.galvilio.iptv

import androidx.compose.runtime.MutableState

internal class UpdateGateDoneAction(
    private val updateGateDone: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        updateGateDone.value = true
    }
}
