/*
 * Renders one tappable row for each widget in available. Tapping a row passes save the enabled
 * list with that widget appended, along with editRide.
 */
package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SpeedSettingsAvailableList(
    available: List<SpeedWidget>,
    enabled: List<SpeedWidget>,
    editRide: MutableState<Boolean>
) {
    // With nothing available, this shows a notice and the loop below draws no rows.
    if (available.isEmpty()) {
        SEmptyRow("checkmark", "Everything is on the screen.")
    }

    // Dividers go only between rows, so three widgets give two dividers.
    available.forEachIndexed { index, widget ->
        if (index > 0) SDivider()

        SRow(
            Modifier.clickable(
                onClick = remember(enabled, widget) {
                    {
                        save(
                            editRide,
                            enabled + widget
                        )
                    }
                }
            )
        ) {
            WidgetLabel(
                w = widget,
                showBlurb = true,
                modifier = Modifier.weight(1f)
            )

            Ico("plus", 20.dp, Pal.good)
        }
    }
}
