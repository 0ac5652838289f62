/*
 * Shows one tappable row per report reason, with a divider between rows. Tapping a row stores that
 * reason in the caller's state, and the row whose text matches the stored value shows a checkmark.
 */
package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileReportReasonsContent(
    private val reasons: List<String>,
    private val reason: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        reasons.forEachIndexed { i, s ->
            if (i > 0) SDivider()
            SRow(Modifier.clickable { reason.value = s }) {
                BodyText(s, size = 16f, modifier = Modifier.weight(1f))
                // Rows are matched by text, so duplicate reasons would all be checked at once.
                if (reason.value == s) Ico("checkmark", size = 16.dp, color = Pal.accent)
            }
        }
    }
}
