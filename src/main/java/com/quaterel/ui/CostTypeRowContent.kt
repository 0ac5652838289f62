/*
 * Renders one cost-type row, with the locked flag choosing between a fixed row and an editable
 * one. Rename and Delete only write this row's category into caller-owned states, while Up and
 * Down reorder CostCategories directly and then call costTypesContentChanged.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.CostCategories

/** A single cost-type row: icon tile, name, and the edit/reorder/delete controls for its position. */
@Composable
internal fun RowScope.CostTypeRowContent(
    locked: Boolean,
    category: String,
    index: Int,
    list: List<String>,
    renamingState: MutableState<String?>,
    deletingState: MutableState<String?>,
) {
    IconTile(if (locked) "fuelpump.fill" else "tag.fill", if (locked) Sys.orange else Sys.teal)
    Box(Modifier.weight(1f)) {
        BodyText(category, 17f, FontWeight.Normal, Pal.text, maxLines = 1)
    }
    if (locked) {
        // A locked row shows a static lock where Rename would be and gets no Delete, so it can
        // only be moved from here.
        Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
            Ico("lock.fill", 13.dp, Pal.dim)
        }
    } else {
        MiniRound("pencil", Pal.accent, true, word = "Rename") { renamingState.value = category }
    }
    // The arrows are disabled at the ends: in a three-item list, index 0 has no Up and index 2 has
    // no Down, so move is only offered with a neighbour in range.
    MiniRound("chevron.up", Pal.accent, index > 0, word = "Up") { CostCategories.move(index, -1); costTypesContentChanged() }
    MiniRound("chevron.down", Pal.accent, index < list.size - 1, word = "Down") { CostCategories.move(index, 1); costTypesContentChanged() }
    if (!locked) MiniRound("minus", Pal.bad, true, word = "Delete") { deletingState.value = category }
}
