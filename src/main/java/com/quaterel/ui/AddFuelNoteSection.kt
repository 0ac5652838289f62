/*
 * Draws the add-fuel dialog's note field and its date row, writing note edits into the passed
 * state. Tapping the date row only sets pickDate to true.
 */
package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.AddFuelNoteSection(
    note: MutableState<String>,
    pickDate: MutableState<Boolean>,
    dateMs: MutableState<Long>,
) {
    SettingField(
        "Note", "note.text", Sys.gray,
        hint = "Optional", value = note.value,
    ) { note.value = it }
    SDivider()
    SRow(Modifier.clickable { pickDate.value = true }) {
        AddFuelDateRow(dateMs)
    }
}
