/*
 * Offers five font styles as tiles and stores the picked style in the draft's font field.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppearanceFontSection(
    private val draft: MutableState<Look.Choice>,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        val items = listOf(
            Triple("race", "Race", "flag.checkered"),
            Triple("rounded", "Round", "textformat"),
            Triple("standard", "Clean", "textformat.size"),
            Triple("mono", "Mono", "keyboard"),
            Triple("serif", "Serif", "book"),
        )
        // The current font comes from the draft state, so a write in the callback recomposes this
        // call and the tiles show the new value.
        SettingTiles(items, draft.value.font) { draft.value = draft.value.copy(font = it) }
    }
}
