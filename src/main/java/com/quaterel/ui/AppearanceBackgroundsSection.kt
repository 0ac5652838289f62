package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class AppearanceBackgroundsSection(
    private val draft: MutableState<Look.Choice>,
    private val accent: Long,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Dividers go only between rows, so none appears before the first background.
        Look.backgrounds.forEachIndexed { index, def ->
            if (index > 0) SDivider()
            // A tap replaces the whole Choice with a copy in which only background changes.
            SRow(Modifier.clickable { draft.value = draft.value.copy(background = def.id) }) {
                BackgroundRowContent(def, accent, draft)
            }
        }
    }
}
