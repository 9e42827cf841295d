/*
 * Writes each new text value into nameState, replacing what was there before.
 */
package com.galvilio.iptv.ui

import androidx.compose.runtime.MutableState

class NameChangeListener(private val nameState: MutableState<String>) : (String) -> Unit {
	override fun invoke(value: String) {
		nameState.value = value
	}
}
