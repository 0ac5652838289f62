/*
 * Wraps the quick-look grid in a full-width, padded BoxWithConstraints so the grid can read its
 * available width, passing the accent and the shared draft state straight through.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Content of the quick-look card: the tile grid sized to the available width. */
@Composable
internal fun ColumnScope.AppearanceCardContent(
    accent: Color,
    draft: MutableState<Look.Choice>,
) {
    // The 12 dp padding applies before the constraints reach the grid, so its maxWidth is the card
    // width minus 24 dp.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        AppearanceQuickLooks(accent, draft)
    }
}
