/*
 * Singleton factory that gives a new Compose boolean state, starting false, on each call.
 */
package com.galvilio.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object UpdateGateState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
