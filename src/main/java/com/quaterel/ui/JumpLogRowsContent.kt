/*
 * Lays out up to sixty jump-log entries, in the order given, as divided rows inside a column, each
 * with a long-press menu that deletes that single entry through JumpLogStore. Entries beyond the
 * sixtieth are not drawn; a centered footer row reports how many were left out.
 */
package com.quaterel.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.quaterel.core.Fx
import com.quaterel.core.JumpEntry
import com.quaterel.core.JumpLogStore

/** Row builder (content scope). */
class JumpLogRowsContent(
  private val sorted: List<JumpEntry>,
) {
  @OptIn(ExperimentalFoundationApi::class)
  @Composable
  operator fun ColumnScope.invoke() {
    // Caps the rows at 60; with 75 entries, 60 rows are drawn and the footer reads "+15 older
    // jumps not shown".
    val shown = sorted.take(60)
    shown.forEachIndexed { i, j ->
      if (i > 0) SDivider()
      // Keyed on the entry id so a row's open-menu flag follows its entry rather than its position
      // when the list changes.
      var menuOpen by remember(j.id) { mutableStateOf(false) }
      Box(contentAlignment = Alignment.TopStart) {
        // Long press opens the delete menu; a plain tap does nothing.
        SRow(Modifier.combinedClickable(
          onLongClick = { menuOpen = true; Fx.haptic("medium") },
          onClick = {},
        )) {
          JumpLogEntryBody(i, j)
        }
        PopMenu(menuOpen, { menuOpen = false }, listOf(
          MenuItem("Delete this jump", "trash", destructive = true) { JumpLogStore.remove(j.id) },
        ))
      }
    }
    if (sorted.size > shown.size) {
      SDivider()
      SRow {
        Text(
          "+${sorted.size - shown.size} older jumps not shown",
          fontSize = 15.sp,
          fontWeight = FontWeight.Normal,
          color = Pal.dim,
          textAlign = TextAlign.Center,
          letterSpacing = 0.5.sp,
        )
      }
    }
  }
}
