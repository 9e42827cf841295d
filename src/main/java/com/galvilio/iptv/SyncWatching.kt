package com.galvilio.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.galvilio.iptv.ui.AppViewModel

/** Pass the fullscreen (watching) flag on to the activity. */
@Composable
internal fun SyncWatching(activity: MainActivity, vm: AppViewModel) {
    // Keyed on the flag, so the effect reruns and updates the activity on every fullscreen toggle.
    LaunchedEffect(vm.fullscreen) { activity.watching = vm.fullscreen }
}
