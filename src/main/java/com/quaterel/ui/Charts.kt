/*
 * Draws two line charts on a Compose Canvas, both mapping data linearly onto the canvas with y
 * inverted so larger values sit higher. SimpleChart puts any number of series on shared axes. It
 * has four evenly spaced y gridlines labelled in a right-hand column, an optional dashed goal
 * line, and x labels for the minimum, middle and maximum. ElevationChart fills a gradient area
 * under one profile. Its gridlines and labels fall at round values from niceTicks, and a
 * right-hand label column is kept clear of the plot.
 */
package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaterel.core.Units
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

@Composable
fun SimpleChart(
    series: List<ChartSeries>,
    chartHeight: Dp,
    yFormat: (Double) -> String,
    xFormat: (Double) -> String,
    goal: Double? = null,
    goalColor: Color = Pal.good,
    fixedYRange: ClosedFloatingPointRange<Double>? = null,
    xTitle: String? = null,
) {
    // Points from every series are pooled so all series share one scale; with no points nothing is
    // drawn.
    val pts = series.flatMap { it.points }
    if (pts.isEmpty()) return
    var minY = fixedYRange?.start ?: pts.minOf { it.second }
    var maxY = fixedYRange?.endInclusive ?: pts.maxOf { it.second }
    // The goal only widens a computed range, so it stays visible; a fixed range is left as given.
    if (goal != null && fixedYRange == null) { minY = min(minY, goal); maxY = max(maxY, goal) }
    if (fixedYRange == null) {
        // Padding is 10% of the span but at least 0.5, so a flat series still gets height; values
        // 10..20 become 9..21.
        val pad = max((maxY - minY) * 0.1, 0.5)
        minY -= pad; maxY += pad
    }
    val minX = pts.minOf { it.first }
    // A single x value would make xPos divide by zero, so the span is widened to one unit.
    val maxX = pts.maxOf { it.first }.let { if (it > minX) it else minX + 1 }

    // Ticks sit at 0, 1/3, 2/3 and all of the span; for 9..21 they are 9, 13, 17, 21.
    val yTicks = (0..3).map { minY + (maxY - minY) * it / 3.0 }
    val grid = Color.White.copy(alpha = 0.12f)
    val labelSize = 56.dp

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth().height(chartHeight), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Canvas(modifier = Modifier.weight(1f).fillMaxHeight()) {
                val w = size.width; val h = size.height
                // minY maps to the bottom edge (h) and maxY to the top (0).
                fun yPos(v: Double): Float = h - ((v - minY) / (maxY - minY) * h).toFloat()
                // A 6dp inset on each side keeps end points and dots off the canvas edge.
                fun xPos(v: Double): Float = 6.dp.toPx() + ((v - minX) / (maxX - minX) * (w - 12.dp.toPx())).toFloat()
                yTicks.forEach { t ->
                    val y = yPos(t)
                    drawLine(grid, Offset(0f, y), Offset(w, y), strokeWidth = 1f)
                }
                if (goal != null) {
                    val gy = yPos(goal)
                    drawLine(goalColor, Offset(0f, gy), Offset(w, gy), strokeWidth = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())))
                }
                series.forEach { s ->
                    val sorted = s.points.sortedBy { it.first }
                    // A path needs two points, but dots are drawn separately, so a single point
                    // still shows when dots is set.
                    if (s.line && sorted.size >= 2) {
                        val path = Path()
                        sorted.forEachIndexed { i, p ->
                            val x = xPos(p.first); val y = yPos(p.second)
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        drawPath(path, s.color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                    if (s.dots) {
                        sorted.forEach { p -> drawCircle(s.color, s.dotRadius.dp.toPx(), Offset(xPos(p.first), yPos(p.second))) }
                    }
                }
            }
            Column(
                modifier = Modifier.width(labelSize).fillMaxHeight().padding(start = 6.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // SpaceBetween spreads the four labels from top to bottom; reversing puts the
                // largest value first, matching yPos.
                yTicks.reversed().forEach { BodyText(yFormat(it), 10f, FontWeight.Medium, Pal.dim, maxLines = 1) }
            }
        }
        // End padding equal to the label column keeps these labels under the plot only.
        Row(modifier = Modifier.fillMaxWidth().padding(end = labelSize), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            BodyText(xFormat(minX), 10f, FontWeight.Medium, Pal.dim, maxLines = 1)
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // The middle slot shows the title if one is given, otherwise the x midpoint.
                if (xTitle != null) BodyText(xTitle, 10f, FontWeight.Medium, Pal.dim, maxLines = 1)
                else BodyText(xFormat((minX + maxX) / 2), 10f, FontWeight.Medium, Pal.dim, maxLines = 1)
            }
            BodyText(xFormat(maxX), 10f, FontWeight.Medium, Pal.dim, maxLines = 1)
        }
    }
}

/**
 * Rounds the step (hi-lo)/target to 1, 2, 5 or 10 times a power of ten and lists its multiples
 * within [lo, hi]. For lo=0, hi=37 the step 9.25 rounds to 10, giving 0, 10, 20, 30. An empty or
 * reversed range returns only lo.
 */
fun niceTicks(lo: Double, hi: Double, target: Int = 4): List<Double> {
    if (hi <= lo) return listOf(lo)
    val step = (hi - lo) / target
    val exp = floor(log10(step))
    val base = 10.0.pow(exp)
    val f = step / base
    val m = when { f < 1.5 -> 1.0; f < 3.0 -> 2.0; f < 7.0 -> 5.0; else -> 10.0 }
    val s = m * base
    val eps = 1e-9
    // ceil finds the first multiple at or above lo; eps lets a lo that sits just above a multiple
    // through rounding still start on it.
    var t = ceil(lo / s - eps) * s
    val out = mutableListOf<Double>()
    // Ticks accumulate by repeated addition, so a value within a millionth of a step of zero is
    // snapped to exactly 0.0.
    while (t <= hi + eps) { out += if (abs(t) < 1e-6 * s) 0.0 else t; t += s }
    return out
}

@Composable
fun ElevationChart(profile: List<Pair<Double, Double>>) {
    // The area and stroke need at least two points.
    if (profile.size < 2) return
    // A one-unit margin above and below also keeps hi above lo for a flat profile.
    val lo = profile.minOf { it.second } - 1.0
    val hi = profile.maxOf { it.second } + 1.0
    val xLo = profile.minOf { it.first }
    val xHi = profile.maxOf { it.first }.let { if (it > xLo) it else xLo + 1 }
    val xs = niceTicks(xLo, xHi)
    val hs = niceTicks(lo, hi)
    val grid = Color.White.copy(alpha = 0.16f)
    val accent = Pal.accent
    val labelW = 44.dp
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Constraints give the full width, so the plot takes it minus the label column, and labels
        // are offset over the same box.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(150.dp)) {
            val plotW = maxWidth - labelW
            Canvas(modifier = Modifier.width(plotW).fillMaxHeight()) {
                val w = size.width; val h = size.height
                fun yf(v: Double) = h - (((v - lo) / (hi - lo)) * h).toFloat()
                fun xf(v: Double) = ((v - xLo) / (xHi - xLo) * w).toFloat()
                hs.forEach { h2 -> drawLine(grid, Offset(0f, yf(h2)), Offset(w, yf(h2)), 1f) }
                xs.forEach { x2 -> drawLine(grid, Offset(xf(x2), 0f), Offset(xf(x2), h), 1f) }
                // Starts at the bottom under the first point, follows the profile in list order
                // and drops to the bottom under the last point before closing.
                val area = Path().apply {
                    moveTo(xf(profile[0].first), h)
                    profile.forEach { lineTo(xf(it.first), yf(it.second)) }
                    lineTo(xf(profile.last().first), h); close()
                }
                // The fill fades from 45% alpha at the top to 2% at the bottom.
                drawPath(area, brush = Brush.verticalGradient(listOf(accent.copy(alpha = 0.45f), accent.copy(alpha = 0.02f))))
                val stroke = Path()
                profile.forEachIndexed { i, p -> if (i == 0) stroke.moveTo(xf(p.first), yf(p.second)) else stroke.lineTo(xf(p.first), yf(p.second)) }
                drawPath(stroke, accent, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            hs.forEach { h2 ->
                val frac = (((h2 - lo) / (hi - lo))).toFloat()
                // maxHeight * (1 - frac) mirrors yf, and the 7dp lift places the text around its
                // gridline; niceTicks keeps frac within 0..1.
                Box(modifier = Modifier.width(labelW).padding(start = 6.dp).offset(x = plotW, y = maxHeight * (1f - frac) - 7.dp), contentAlignment = Alignment.TopStart) {
                    BodyText(Units.dist(h2), 10f, FontWeight.Medium, Pal.dim, maxLines = 1)
                }
            }
        }
        // x-axis labels below, aligned to the same plot width minus the right-axis label
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(14.dp)) {
            val plotW = maxWidth - labelW
            xs.forEach { x2 ->
                val frac = ((x2 - xLo) / (xHi - xLo)).toFloat()
                // Labels shift 12dp left toward their tick and are clamped at zero so the first
                // one stays inside the left edge.
                Box(modifier = Modifier.offset(x = (plotW * frac - 12.dp).coerceAtLeast(0.dp), y = 0.dp), contentAlignment = Alignment.TopStart) {
                    BodyText(Units.dist(x2), 10f, FontWeight.Medium, Pal.dim, maxLines = 1)
                }
            }
        }
    }
}
