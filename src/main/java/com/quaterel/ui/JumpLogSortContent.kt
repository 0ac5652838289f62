/*
 * Offers four sort choices as tiles and writes the chosen one straight into the shared sort state,
 * so anything reading sort recomposes.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Sort-by tiles. Binds straight to the sort state. */
private class JumpLogSortContent(private val sort: MutableState<String>) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        val options = listOf(
            Triple("newest", "Newest", "clock.fill"),
            Triple("air",    "Air time", "timer"),
            Triple("far",    "Distance", "arrow.left.and.right"),
            Triple("hard",   "Landing", "bolt.fill"),
        )
        // sort.value marks the current tile, and the callback stores whatever value the tiles
        // report.
        SettingTiles(options, sort.value) { sort.value = it }
    }
}
