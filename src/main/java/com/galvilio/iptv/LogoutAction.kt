/*
 * Logs out by calling prefs.clear(), dropping the view model's repo and switching the screen back
 * to LOGIN.
 */
package com.galvilio.iptv

import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.ui.AppViewModel
import com.galvilio.iptv.ui.Screen

internal class LogoutAction(
    private val prefs: Prefs,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        prefs.clear()
        vm.repo = null
        vm.screen = Screen.LOGIN
    }
}
