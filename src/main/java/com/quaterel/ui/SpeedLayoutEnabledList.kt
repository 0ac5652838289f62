/*
 * Renders the widgets in enabled, in list order, each with a size chip and up, down and remove
 * buttons. Each action works from the enabled list and sizes map passed in, then hands the change
 * to save, move or setWide together with editRide. The click handlers are remembered with those
 * inputs as keys, so they act on the latest values rather than ones from an earlier composition.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.SpeedSettingsActiveList(
    enabled: List<SpeedWidget>,
    sizes: Map<SpeedWidget, Boolean>,
    editRide: MutableState<Boolean>
) {
    // An empty list shows a notice and no rows.
    if (enabled.isEmpty()) {
        SEmptyRow("rectangle.fill", "Nothing added. Just the gauge shows.")
    }

    enabled.forEachIndexed { index, widget ->
        if (index > 0) SDivider()

        SRow {
            WidgetLabel(
                w = widget,
                showBlurb = false,
                modifier = Modifier.weight(1f)
            )

            val wide = sizes.isWide(widget)

            Text(
                if (wide) "WIDE" else "SMALL",
                Modifier
                    .background(Pal.accent.copy(alpha = 0.2f), CircleShape)
                    .clickable(
                        onClick = remember(sizes, widget) {
                            {
                                // Toggle against the current size, not the one seen at composition
                                sizes.setWide(
                                    editRide,
                                    widget,
                                    !sizes.isWide(widget)
                                )
                            }
                        }
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = Pal.accent,
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold
            )

            // The flag for Up is false only on the first row, and the flag for Down is false only
            // on the last. With three widgets, Down's flag is true at indices 0 and 1 and false at
            // 2. A single widget gets false for both.
            RoundIcon(
                "arrow.up",
                index > 0,
                word = "Up",
                onClick = remember(enabled, widget) {
                    { move(enabled, editRide, widget, -1) }
                }
            )

            RoundIcon(
                "arrow.down",
                index < enabled.size - 1,
                word = "Down",
                onClick = remember(enabled, widget) {
                    { move(enabled, editRide, widget, 1) }
                }
            )

            RoundIcon(
                "minus",
                true,
                tint = Pal.bad,
                word = "Remove",
                onClick = remember(enabled, widget) {
                    {
                        save(
                            editRide,
                            enabled.filterNot { it == widget }
                        )
                    }
                }
            )
        }
    }
}
