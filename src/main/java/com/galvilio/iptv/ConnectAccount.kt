/*
 * Callable that connects an account through the view model.
 */
package com.galvilio.iptv

import com.galvilio.iptv.data.Account
import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.ui.AppViewModel

internal class ConnectAccount(
    private val vm: AppViewModel, private val prefs: Prefs
) : (Account) -> Unit {
    override fun invoke(account: Account) {
        // Whatever value the view model hands to this callback is stored in prefs.
        vm.connect(account) { prefs.saveAccount(it) }
    }
}
