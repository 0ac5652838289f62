/*
 * Lists logged cost items as rows, each showing its category, an optional note with the formatted
 * date, the amount and a trash button. Deletion is only requested, by putting the item into the
 * shared deleting state for other code to act on.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.CostItem
import com.quaterel.core.fmtMoney
import java.text.DateFormat
import java.util.Date

internal class CostItemRows(
    private val items: List<CostItem>,
    private val dayFmt: DateFormat,
    private val deleting: MutableState<CostItem?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // With no items an empty-state row is shown, and the loop below then draws nothing.
        if (items.isEmpty())
            SEmptyRow("dollarsign.circle", "Nothing logged yet. Tap Add a cost for fuel, parts or entry fees.")
        items.forEachIndexed { index, item ->
            if (index > 0) SDivider()
            SRow {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    BodyText(item.category, size = 16f, weight = FontWeight.Bold, color = Pal.text)
                    // Empty notes are dropped, so a note "oil" gives "oil  ·  <date>" while no
                    // note gives only the date. Two lines at most are shown, so long notes don't
                    // grow the row further.
                    BodyText(
                        listOfNotNull(item.note.takeIf { it.isNotEmpty() }, dayFmt.format(Date(item.dateMs))).joinToString("  ·  "),
                        size = 13f, weight = FontWeight.Normal, color = Pal.dim, maxLines = 2,
                    )
                }
                // The amount sits outside the weighted column, so it keeps its own width while the
                // text column takes the remaining space.
                NumText(fmtMoney(item.amount), size = 16f, weight = FontWeight.SemiBold, color = Pal.text)
                // Tapping only sets deleting to this item and removes nothing here.
                TrashButton(32) { deleting.value = item }
            }
        }
    }
}
