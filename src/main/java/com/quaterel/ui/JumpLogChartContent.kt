/*
 * Draws air time for the recent jumps as bars over horizontal gridlines, with tick labels in a
 * right-hand gutter. Ticks from niceTicks and one shared maxV scale both the gridlines and the
 * bars. The entry whose id matches best is coloured good. The label column lists the same ticks
 * from top to bottom.
 */
package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.core.JumpEntry
import com.quaterel.core.fmtNum

/** Air-time bar card: y-axis gutter, horizontal gridlines, and bars (best in good). */
private class JumpLogChartContent(
    private val recent: List<JumpEntry>,
    private val best: JumpEntry?,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // recent must be non-empty, because maxOf throws on an empty list; the 0.1 floor keeps the
        // range above zero when every air time is 0.
        val domain = niceTicks(0.0, maxOf(0.1, recent.maxOf { it.airSec }), 3)
        // Taking the larger of the last tick and the top air time keeps every bar inside the
        // canvas height.
        val maxV = maxOf(domain.lastOrNull() ?: 0.1, recent.maxOf { it.airSec }).toFloat()
        val accent = Pal.accent
        val good = Pal.good
        val grid = Color.White.copy(alpha = 0.16f)
        Row(
            Modifier
                .fillMaxWidth()
                .height(130.dp)
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Canvas(Modifier.weight(1f).fillMaxHeight()) {
                // Tick t sits at height × (1 − t/maxV), so t = 0 lies on the bottom edge and t =
                // maxV on the top edge.
                domain.forEach { t ->
                    val y = size.height * (1f - (t.toFloat() / maxV))
                    drawLine(grid, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
                }
                // Each entry gets an equal slot: 300 px over 5 entries gives 60 px slots, 37.2 px
                // bars and 11.4 px margins on each side.
                val slot = size.width / recent.size
                val bw = slot * 0.62f
                recent.forEachIndexed { i, e ->
                    val h = size.height * (e.airSec.toFloat() / maxV)
                    drawRoundRect(
                        color = if (e.id == best?.id) good else accent,
                        topLeft = Offset(i * slot + (slot - bw) / 2f, size.height - h),
                        size = Size(bw, h),
                        cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                    )
                }
            }
            Column(
                Modifier
                    .width(30.dp)
                    .fillMaxHeight()
                    .padding(start = 6.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // Reversed so the largest tick comes first; SpaceBetween then places it at the top
                // and the smallest at the bottom.
                domain.reversed().forEach { t ->
                    BodyText(fmtNum(t), 10f, FontWeight.Medium, Pal.dim, maxLines = 1)
                }
            }
        }
    }
}
