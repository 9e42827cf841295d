/*
 * Writes each new text value into passState, replacing what was there before.
 */
package com.galvilio.iptv.ui

import androidx.compose.runtime.MutableState

class PassChangeListener(private val passState: MutableState<String>) : (String) -> Unit {
	override fun invoke(value: String) {
		passState.value = value
	}
}
