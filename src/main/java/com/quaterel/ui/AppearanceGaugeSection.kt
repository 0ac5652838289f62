/*
 * Offers four gauge styles as tiles and stores the picked style in the draft's gauge field.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppearanceGaugeSection(
    private val draft: MutableState<Look.Choice>,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        val items = listOf(
            Triple("dash", "Dash", "gauge.with.dots.needle.67percent"),
            Triple("segments", "Segments", "chart.bar.fill"),
            Triple("classic", "Classic", "gauge.with.needle"),
            Triple("thin", "Thin", "circle.dashed"),
        )
        // copy replaces only gauge, so the other appearance settings in the draft stay as they
        // were.
        SettingTiles(items, draft.value.gauge) { draft.value = draft.value.copy(gauge = it) }
    }
}
