/*
 * Renders friends as tappable rows in a column; each tap toggles that friend's id in a
 * caller-owned MutableState set, so the caller reads the selection from the state it passed in.
 */
package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Friend

internal class FriendPickerContent(
    private val choices: List<Friend>,
    private val picked: MutableState<Set<String>>,
) {
    @Composable
    fun ColumnScope.Content() {
        // When the list is empty, this row is all that shows, because the loop below draws
        // nothing.
        if (choices.isEmpty()) SEmptyRow("person.2", "No connected friends yet. Add some in Settings > Friends.")
        choices.forEachIndexed { i, f ->
            if (i > 0) SDivider()
            val on = f.id in picked.value
            // Assigning a new set rather than mutating the old one is what the state registers as
            // a change; tapping picked "a" in {"a","b"} yields {"b"}.
            SRow(Modifier.clickable { picked.value = if (on) picked.value - f.id else picked.value + f.id }) {
                BodyText(f.shown, 16f, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Ico(if (on) "checkmark.circle.fill" else "circle", 22.dp, if (on) Pal.accent else Color.Gray)
            }
        }
    }
}
