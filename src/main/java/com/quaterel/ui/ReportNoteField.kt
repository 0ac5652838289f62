/*
 * Renders a padded, full-width note field bound to note: it displays note's value and stores each
 * edit back into it.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ReportNoteField(note: MutableState<String>) {
    Box(
        Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
        // singleLine = false lets the note span several lines rather than one.
        PlainField(note.value,
            "What happened",
            Modifier.fillMaxWidth(),
            singleLine = false,
        ) { note.value = it }
    }
}
