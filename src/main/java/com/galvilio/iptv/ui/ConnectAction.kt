/*
 * Builds an Account from the four form states when invoked and hands it to onConnect.
 */
package com.galvilio.iptv.ui

import androidx.compose.runtime.MutableState
import com.galvilio.iptv.data.Account

class ConnectAction(
	private val onConnect: (Account) -> Unit,
	private val nameState: MutableState<String>,
	private val serverState: MutableState<String>,
	private val userState: MutableState<String>,
	private val passState: MutableState<String>
) : () -> Unit {

	override fun invoke() {
		// Values are read at call time, not at construction, so edits made after creation are
		// included; a blank name becomes "Ma playlist".
		onConnect(
			Account(
				(nameState.value.ifBlank { "Ma playlist" }),
				serverState.value,
				userState.value,
				passState.value
			)
		)
	}
}
