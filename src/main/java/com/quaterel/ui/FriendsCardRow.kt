/*
 * Draws one row inside a Row: a person icon, a bold accent label and a faint trailing chevron.
 * Only the friend count affects what it shows.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Friend

@Composable
private fun RowScope.FriendsCardRow(sorted: List<Friend>) {
    Ico("person.2", size = 18.dp, color = Pal.accent)
    // A count above five names it, so 6 friends reads "All 6 friends, codes and requests". Weight
    // 1f lets the label fill the spare width and pushes the chevron to the end.
    BodyText(
        if (sorted.size > 5) {
            "All ${sorted.size} friends, codes and requests"
        } else {
            "Friend code, add friends and settings"
        },
        size = 14f,
        weight = FontWeight.Bold,
        color = Pal.accent,
        modifier = Modifier.weight(1f),
    )
    Ico("chevron.right", size = 12.dp, color = Pal.faint)
}
