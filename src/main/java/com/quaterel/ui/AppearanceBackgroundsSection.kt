/*
 * Shows each entry of Look.backgrounds as a tappable row and saves the tapped entry's id into the
 * shared draft choice. The section class loops over the definitions and passes each one to
 * BackgroundRowContent. That function reads the same draft state, so a tap recomposes the rows and
 * moves the tick to the new selection.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AppearanceBackgroundsSection(
    private val draft: MutableState<Look.Choice>,
    private val accent: Long,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        Look.backgrounds.forEachIndexed { index, def ->
            if (index > 0) SDivider()
            // copy keeps every other field of the draft choice and replaces only background.
            SRow(Modifier.clickable { draft.value = draft.value.copy(background = def.id) }) {
                BackgroundRowContent(def, accent, draft)
            }
        }
    }
}

// Swatch, name and, on the chosen background, a tick in the accent colour (ARGB).
@Composable
internal fun RowScope.BackgroundRowContent(def: Look.BackgroundDef, accent: Long, draft: MutableState<Look.Choice>) {
    // The fill and the border use the same shape, so the faint white outline follows the swatch's
    // rounded corners.
    Box(Modifier.size(34.dp).background(Brush.verticalGradient(listOf(def.top, def.bottom)), Look.shape(8f))
        .border(1.dp, Color.White.copy(alpha = 0.2f), Look.shape(8f)))
    BodyText(def.name, 16f, FontWeight.Medium, modifier = Modifier.weight(1f))
    if (draft.value.background == def.id) Ico("checkmark", 18.dp, Color(accent))
}
