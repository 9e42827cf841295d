/*
 * Returns a focus callback that, once focus enters, scrolls the list to item 1 when hasChans is
 * true, otherwise to item 0.
 */
package com.galvilio.iptv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun hasFocusScrollListener(scope: CoroutineScope, state: LazyListState, hasChans: Boolean): (FocusState) -> Unit =
    { st ->
        if (st.hasFocus) scope.launch {
            // runCatching swallows scroll failures, such as a cancelled animation.
            runCatching { state.animateScrollToItem(if (hasChans) 1 else 0, 0) }
        }
    }
