/*
 * Asks for update info only while on the main screen and only when none is stored yet.
 */
package com.galvilio.iptv

import android.content.Context

import com.galvilio.iptv.data.Updater
import com.galvilio.iptv.ui.AppViewModel
import com.galvilio.iptv.ui.Screen

internal suspend fun checkForUpdate(vm: AppViewModel, ctx: Context) {
    if (vm.screen == Screen.MAIN && vm.updateInfo == null) {
        vm.updateInfo = Updater.check(ctx)
    }
}
