/*
 * Writes each new text value into serverState, replacing what was there before.
 */
package com.galvilio.iptv.ui

import androidx.compose.runtime.MutableState

class ServerChangeListener(private val serverState: MutableState<String>) : (String) -> Unit {
	override fun invoke(value: String) {
		serverState.value = value
	}
}
