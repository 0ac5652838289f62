/*
 * Draws one row per acceleration target, with the latest time for that segment on the left and the
 * best time on the right. Each time shows to one decimal, so 4.26 reads "4.3 s", or as dashes when
 * there is none.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.app.AppCore
import com.quaterel.core.AccelTest

@Composable
fun ColumnScope.AccelTargets() {
    // Read here: AccelTest's fields are not Compose state, so without it these rows never redraw.
    AppCore.rev
    AccelTest.targets.forEachIndexed { i, seg ->
        if (i > 0) SDivider()
        SRow {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Caption(seg.label.uppercase())
                // Results are looked up by position using the segment id, so an id past the end of
                // the list gives null and shows dashes.
                val r = AccelTest.results.getOrNull(seg.id)
                val time = if (r != null) "%.1f s".format(r) else "--"
                NumText(time, 34f, FontWeight.ExtraBold, Pal.text)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
                Caption("BEST")
                // Bests are keyed by label, not id, so segments that share a label show the same
                // best.
                val best = AccelTest.bests[seg.label]
                val bestStr = if (best != null) "%.1f s".format(best) else "--"
                NumText(bestStr, 20f, FontWeight.Bold, Pal.good)
            }
        }
    }
}
