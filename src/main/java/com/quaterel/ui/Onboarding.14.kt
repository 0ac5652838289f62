package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One row of the review summary: icon · title · value · chevron; tapping it jumps to step [idx]. */
@androidx.compose.runtime.Composable
private fun SummaryRow(idx: Int, sym: String, tint: Color, title: String, value: String, warn: Boolean, goto: (Int) -> Unit) =
    SRow(Modifier.clickable { goto(idx) }) {
        // When warn is set, orange replaces the tint here and on the value line, so a flagged step
        // stands out twice.
        IconTile(sym, if (warn) Sys.orange else tint)
        // Weight 1 gives the text column all leftover width, pinning the chevron to the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BodyText(title, 15f, FontWeight.Bold, Color.White)
            BodyText(value, 13f, FontWeight.Medium, if (warn) Sys.orange else Pal.dim)
        }
        Ico("chevron.right", 12.dp, Pal.faint)
    }

/** Replays the first-run setup; when finished, resets the onboarding flow and navigates back. */
@Composable
fun SetupReplayScreen() {
    FirstRunFlow(onDone = {
        Onboard.resetFlow()
        Nav.pop()
    })
}
