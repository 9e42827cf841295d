/*
 * Works like ConnectAction, except that a connecting flag blocks the call.
 */
package com.galvilio.iptv.ui

import androidx.compose.runtime.MutableState
import com.galvilio.iptv.data.Account

class ConnectButtonAction(
	private val connecting: Boolean,
	private val onConnect: (Account) -> Unit,
	private val nameState: MutableState<String>,
	private val serverState: MutableState<String>,
	private val userState: MutableState<String>,
	private val passState: MutableState<String>
) : () -> Unit {

	override fun invoke() {
		// While connecting is true a press does nothing, so no second Account is sent; the flag is
		// fixed at construction, so a changed flag needs a new instance.
		if (!connecting) {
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
}
