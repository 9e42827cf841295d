/*
 * Draws one row of the favorites reorder list as a composable function value, so a lazy list can
 * call it for each position. Each call reads the LiveStream at that position from the list given
 * to the constructor and shows its position number, an optional icon and its name, followed by two
 * focusable buttons. A button press passes the channel's streamId and a direction of -1 or 1 to
 * the view model's moveFavoriteChannel. The row holds no state of its own and never changes items.
 */
package com.galvilio.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvilio.iptv.data.LiveStream

/*
FR:
Ligne d'un favori dans la liste de réorganisation, avec boutons monter/descendre.

EN:
Row for one favorite in the reorder list, with move up/down buttons.
*/
class FavoritesReorderItemContent(
    private val items: List<LiveStream>,
    private val vm: AppViewModel,
) :
    @Composable
    ((androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit) {
    /**
     * Called with the row's position; index must lie within items, or items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    override fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        val ch = items[index]
            // The row takes 70% of the available width at a fixed 52 dp height, so every favorite
            // row lines up to the same size.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth(0.70f)
                        .height(52.dp)
                        .background(IptvColors.card, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // index is zero-based, so 1 is added; %02d pads to at least two digits, so index 0
                // shows "01", index 11 shows "12" and index 99 shows "100".
                Text(
                    text = String.format("%02d", index + 1),
                    color = IptvColors.accentGlow,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(34.dp),
                )
                // The icon and its spacer appear only when streamIcon has visible text; null,
                // empty or whitespace-only values skip both, so the name follows the number
                // directly.
                if (!ch.streamIcon.isNullOrBlank()) {
                    AsyncImage(
                        model = ch.streamIcon,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                }
                // weight(1f) gives the name whatever width the number, icon and both 38 dp buttons
                // leave, which pushes the buttons to the row's end; a null name shows a dash.
                Text(
                    text = ch.name ?: "—",
                    color = IptvColors.textPrimary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Box(
                    modifier =
                        Modifier
                            .size(38.dp)
                            .tvFocusable({
                                // Direction -1 asks for this channel to move one place earlier,
                                // and the channel is identified by streamId rather than by its
                                // index.
                                vm.moveFavoriteChannel(ch.streamId, -1)
                            }, 19),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowUp,
                        contentDescription = "Monter",
                        modifier = Modifier.size(22.dp),
                        tint = IptvColors.accentGlow,
                    )
                }
                Box(
                    modifier =
                        Modifier
                            .size(38.dp)
                            .tvFocusable({
                                // Direction 1 asks for one place later, again keyed by streamId.
                                vm.moveFavoriteChannel(ch.streamId, 1)
                            }, 19),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowDown,
                        contentDescription = "Descendre",
                        modifier = Modifier.size(22.dp),
                        tint = IptvColors.accentGlow,
                    )
                }
            }
    }
}
