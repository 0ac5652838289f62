/*
 * Lays out the add-cost form rows with dividers between them: a category menu, an amount field, an
 * optional note and a date. Each row shows one of four MutableState values owned by the caller and
 * writes edits straight back into it, so the caller reads the results from those same holders.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaterel.core.CostCategories

internal class AddCostSheetColumnContent(
    private val category: MutableState<String>,
    private val amount: MutableState<String>,
    private val note: MutableState<String>,
    private val dateMs: MutableState<Long>,
) {
    @Composable
    fun ColumnScope.Content() {
        SettingMenu(
            "Type",
            null,
            "tag.fill",
            Sys.orange,
            category.value,
            CostCategories.list.map { it to it },
            { category.value = it },
        )
        SDivider()
        // Amount is kept as raw text, and nothing here parses it.
        SettingNumberField(
            "Amount",
            null,
            "dollarsign.circle.fill",
            Sys.green,
            amount.value,
            "0.00",
            { amount.value = it },
        )
        SDivider()
        SettingField(
            "Note",
            "note.text",
            Sys.gray,
            "Optional",
            note.value,
            { note.value = it },
        )
        SDivider()
        SRow(null) {
            SettingLabel("Date", null, "calendar", Sys.red)
            DateCapsule(dateMs.value) { dateMs.value = it }
        }
    }
}
