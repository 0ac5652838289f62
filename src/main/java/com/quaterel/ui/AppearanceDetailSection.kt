/*
 * Stacks three draft settings, with dividers between them: a corner style, a background pattern
 * and an on/off glow flag.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppearanceDetailSection(
    private val draft: MutableState<Look.Choice>,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        val corners = listOf(
            Triple("soft", "Soft corners", "app"),
            Triple("round", "Round corners", "circle"),
            Triple("sharp", "Sharp corners", "square"),
        )
        // Each tile group gets its current value from the draft, and its callback swaps in only
        // its own field through copy.
        SettingTiles(corners, draft.value.corners) { draft.value = draft.value.copy(corners = it) }
        SDivider()
        val patterns = listOf(
            Triple("topo", "Terrain lines", "mountain.2.fill"),
            Triple("none", "Plain", "rectangle.fill"),
        )
        SettingTiles(patterns, draft.value.pattern) { draft.value = draft.value.copy(pattern = it) }
        SDivider()
        // The toggle shows the current glow flag, and its callback stores the new Boolean, so the
        // corners and pattern already chosen are kept.
        SettingToggle(
            "Glow effects",
            "Soft light behind the gauge and cards",
            "sparkles",
            Sys.purple,
            draft.value.glow,
        ) { draft.value = draft.value.copy(glow = it) }
    }
}
