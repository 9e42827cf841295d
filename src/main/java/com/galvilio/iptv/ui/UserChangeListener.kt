/*
 * Writes each new text value into userState, replacing what was there before.
 */
package com.galvilio.iptv.ui

import androidx.compose.runtime.MutableState

class UserChangeListener(private val userState: MutableState<String>) : (String) -> Unit {
	override fun invoke(value: String) {
		userState.value = value
	}
}
