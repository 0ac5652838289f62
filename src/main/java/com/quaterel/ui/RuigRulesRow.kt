/*
 * Shows every rule from Ruig.rules as a numbered row in the surrounding column, and highlights the
 * row whose day number matches today.first. Rows are numbered from one in list order and separated
 * by dividers. The matching row gets a red badge with a black numeral and bold rule text.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Ruig
import kotlin.Pair

@Composable
internal fun ColumnScope.RuigRulesRow(today: Pair<Int, String>) {
    Ruig.rules.forEachIndexed { idx, rule ->
        val day = idx + 1
        // Day is index plus one, so a today.first outside 1..rules.size highlights no row; with
        // three rules and today.first == 2, only the second row is highlighted.
        val isToday = today.first == day
        // The divider is drawn before each row except the first, so dividers appear only between
        // rows.
        if (idx > 0) SDivider()
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier.size(30.dp).background(
                    if (isToday) Color.Red else Color.White.copy(alpha = 0.10f),
                    CircleShape,
                ),
                contentAlignment = Alignment.Center,
            ) {
                NumText(
                    "$day",
                    size = 14f,
                    weight = FontWeight.ExtraBold,
                    color = if (isToday) Color.Black else Color.White,
                )
            }
            // Weight 1f lets the rule text take the width left after the badge and wrap there, and
            // the 5 dp top padding offsets it against the top-aligned badge.
            BodyText(
                rule,
                size = 15f,
                weight = if (isToday) FontWeight.Bold else FontWeight.Medium,
                modifier = Modifier.weight(1f, fill = true).padding(top = 5.dp),
            )
        }
    }
}
