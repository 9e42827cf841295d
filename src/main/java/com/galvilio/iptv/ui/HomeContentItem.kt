/*
 * Builds the content of a lazy-list item showing the "Mes chaînes" section: a title above a
 * horizontally scrolling row of channel cards. When focus enters the column, it launches a scroll
 * of the outer list back to item 0 in the caller's scope. Clicking a card plays that channel
 * through the view model and then opens live fullscreen.
 */
package com.galvilio.iptv.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import com.galvilio.iptv.data.LiveStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun homeContentItem(
    scope: CoroutineScope,
    state: LazyListState,
    myChannels: List<LiveStream>,
    vm: AppViewModel
): @Composable LazyItemScope.() -> Unit = {
    // ---------- Mes chaînes ----------
    Column(
        modifier = Modifier
            .onFocusChanged {
                if (it.hasFocus) scope.launch {
                    // runCatching drops errors from the animated scroll, including its
                    // cancellation.
                    runCatching { state.animateScrollToItem(0) }
                }
            }
            ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle("Mes chaînes")
        // The row scrolls with its own remembered state, separate from the outer list state.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // An empty channel list still shows the title above an empty row.
            myChannels.forEach { ch ->
                HomeChannelCard(ch) {
                    vm.play(ch)
                    vm.openFullscreenLive()
                }
            }
        }
    }
}
