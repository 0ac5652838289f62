/*
 * Renders a ranked list of air-time entries inside a column, one row per entry, with a divider
 * between neighbours. Each row shows the rank, a colour dot, the name, the hang time in seconds
 * and an estimated height from that time. The viewer's own entry gets a faint accent background
 * and a heavier name weight.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quaterel.core.Units

internal class AirtimeBoardCardContent(private val list: List<AirEntry>) {

    @Composable
    fun ColumnScope.Content() {
        // The rank is the index plus one, so the list must already be in ranking order; only index
        // 0 gets the yellow number.
        list.forEachIndexed { idx, e ->
            if (idx > 0) SDivider()
            SRow(modifier = Modifier.background(if (e.isMe) Pal.accent.copy(alpha = 0.08f) else Color.Transparent)) {
                NumText("${idx + 1}", 18f, FontWeight.ExtraBold,
                        if (idx == 0) Sys.yellow else Pal.dim,
                        modifier = Modifier.width(28.dp), align = TextAlign.Center)
                Box(Modifier.size(12.dp).background(e.color, CircleShape))
                BodyText(e.name, 16f, if (e.isMe) FontWeight.ExtraBold else FontWeight.SemiBold,
                         modifier = Modifier.weight(1f), maxLines = 1)
                Column(horizontalAlignment = Alignment.End) {
                    // The time is rounded to two decimals, so 1.234 shows as 1.23s. For the height
                    // below, a 1.00 s hang gives 1.00 * 9.81 * 1.00 / 8 ≈ 1.23 before Units.dist
                    // formats it.
                    NumText("%.2fs".format(e.air), 18f, FontWeight.Bold)
                    // Estimated peak height from hang time: g * t^2 / 8
                    BodyText("about ${Units.dist(e.air * 9.81 * e.air / 8)} high", 12f, FontWeight.Normal, Pal.dim)
                }
            }
        }
    }
}
