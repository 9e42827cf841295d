/*
 * Wraps the back callback as a function object that forwards each call to onBack.
 */
package com.galvilio.iptv.ui

class BackAction(private val onBack: () -> Unit) : () -> Unit {
	override fun invoke() = onBack()
}
