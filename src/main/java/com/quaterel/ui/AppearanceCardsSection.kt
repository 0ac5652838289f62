/*
 * Shows four card styles as tiles and writes the picked style into the draft's cards field. copy
 * leaves every other field of the choice unchanged, and the tile list is built again on each
 * composition.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppearanceCardsSection(
    private val draft: MutableState<Look.Choice>,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        val items = listOf(
            Triple("panel", "Panel", "rectangle.inset.filled"),
            Triple("glass", "Glass", "square.on.square"),
            Triple("solid", "Solid", "square.fill"),
            Triple("outline", "Outline", "square"),
        )
        SettingTiles(items, draft.value.cards) { draft.value = draft.value.copy(cards = it) }
    }
}
