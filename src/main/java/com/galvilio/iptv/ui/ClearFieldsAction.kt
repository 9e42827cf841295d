/*
 * Function object that sets all four form states to empty strings.
 */
package com.galvilio.iptv.ui

import androidx.compose.runtime.MutableState

class ClearFieldsAction(
	private val nameState: MutableState<String>,
	private val serverState: MutableState<String>,
	private val userState: MutableState<String>,
	private val passState: MutableState<String>
) : () -> Unit {

	override fun invoke() {
		// A blank name makes a later connect use the default "Ma playlist".
		nameState.value = ""
		serverState.value = ""
		userState.value = ""
		passState.value = ""
	}
}
