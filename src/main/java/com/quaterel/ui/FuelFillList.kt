/*
 * Draws the fuel fill-ups in FuelStore as rows, or a placeholder row when there are none. Each row
 * shows the amount, a full-tank marker, the date, hours on the bike, an optional note and an
 * optional cost. The trash button only puts the fill into the shared confirmDelete state, so the
 * holder of that state confirms and deletes.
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

import com.quaterel.core.FuelFill
import com.quaterel.core.FuelStore
import com.quaterel.core.Units
import com.quaterel.core.fmtMoney

/** The fill-up list with a trash on each row. */
internal class FuelFillList(private val confirmDelete: MutableState<FuelFill?>) {
    @Composable
    fun ColumnScope.Content() {
        val fills = FuelStore.fills
            // The placeholder is the only output for an empty list, because the loop below then
            // draws nothing.
            if (fills.isEmpty()) {
                SEmptyRow("fuelpump", "Nothing logged yet. Tap Add a fill-up after you fill the tank.")
            }
            // A divider goes only between rows, so none appears above the first row.
            fills.forEachIndexed { index, fill ->
                if (index > 0) SDivider()
                SRow {
                    // Full-tank fills get the filled pump icon in brown, and partial fills get the
                    // plain icon in gray.
                    IconTile(
                        if (fill.full) "fuelpump.fill" else "fuelpump",
                        if (fill.full) Sys.brown else Sys.gray,
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The stored litres go through Units.fuel, get the Units.fuelLabel suffix
                        // and are rounded to one decimal, so 12.34 prints as "12.3".
                        val litres = "%.1f %s".format(Units.fuel(fill.litres), Units.fuelLabel())
                        BodyText(litres + if (fill.full) "  (full)" else "", 16f, FontWeight.Bold)
                        BodyText(
                            fmtDateOnly(fill.dateMs) +
                                "  ·  %.1f h on the bike".format(fill.hours) +
                                if (fill.note.isNotEmpty()) "  ·  ${fill.note}" else "",
                            13f, weight = FontWeight.Normal, color = Pal.dim,
                            maxLines = 2,
                        )
                    }
                    // The cost column appears only when a cost was recorded.
                    fill.cost?.let { NumText(fmtMoney(it), 16f, FontWeight.SemiBold) }
                    TrashButton(32) { confirmDelete.value = fill }
                }
            }
    }
}
