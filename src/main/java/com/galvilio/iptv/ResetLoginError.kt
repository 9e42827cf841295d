/*
 * Callable that clears the login error and switches the view model to the main screen.
 */
package com.galvilio.iptv

import com.galvilio.iptv.ui.AppViewModel
import com.galvilio.iptv.ui.Screen

internal class ResetLoginError(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.loginError = null
        vm.screen = Screen.MAIN
    }
}
