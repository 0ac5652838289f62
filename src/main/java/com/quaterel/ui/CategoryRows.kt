/*
 * Draws one row per category name, pairing the name with its total from CostStore formatted as
 * money. Rows are separated by dividers, and an instance is called like a composable function
 * inside a column.
 */
package com.quaterel.ui

import com.quaterel.app.AppCore
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.quaterel.core.CostStore
import com.quaterel.core.fmtMoney

internal class CategoryRows(private val cats: List<String>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // If AppCore.rev is Compose state, this read makes the rows recompose when it changes, so
        // the totals below are refreshed.
        AppCore.rev
        // An empty list draws nothing, and a divider goes only before each row after the first.
        cats.forEachIndexed { index, c ->
            if (index > 0) SDivider()
            SRow {
                Box(modifier = Modifier.weight(1f)) {
                    BodyText(c, size = 17f, weight = FontWeight.Normal, color = Pal.text)
                }
                // Totals are looked up by name on each composition, so duplicate names show the
                // same total twice.
                NumText(fmtMoney(CostStore.total(c)), size = 17f, weight = FontWeight.Normal, color = Pal.dim)
            }
        }
    }
}
