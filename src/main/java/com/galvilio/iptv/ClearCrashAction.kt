/*
 * Removes the saved crash report from prefs, then sets the shared state to null so the report
 * stops showing.
 */
package com.galvilio.iptv

import androidx.compose.runtime.MutableState
import com.galvilio.iptv.data.Prefs

internal class ClearCrashAction(
    private val prefs: Prefs,
    private val crash: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        prefs.clearCrash()
        crash.value = null
    }
}
