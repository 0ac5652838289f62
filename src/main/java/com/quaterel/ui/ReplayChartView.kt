/*
 * Custom View that plots one series from the samples against time, as speed or as G depending on
 * `speed`. Fixed axis ranges computed at construction feed `timeToX`/`valueToY`, which `onDraw`
 * uses for the grid, curve and markers. A touch or drag snaps `selected` to the nearest sample's
 * time, reports it through `onSelect` and redraws with the selection rule.
 */
package com.quaterel.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.graphics.toArgb
import com.quaterel.core.GSample
import com.quaterel.core.Units
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** Scrubbable graph drawn on a Canvas (speed/G vs time). */
internal class ReplayChartView(
    ctx: Context,
    private val samples: List<GSample>,
    private val speed: Boolean,
    private val onSelect: (Double?) -> Unit
) : View(ctx) {
    /**
     * Converts dp to pixels; every stroke, text size and margin below is multiplied by it.
     */
    private val density = ctx.resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.8f * density; strokeJoin = Paint.Join.ROUND
        color = (if (speed) Pal.accent else Pal.bad).toArgb()
    }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x22FFFFFF.toInt(); strokeWidth = 1f }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99FFFFFF.toInt(); textSize = 10f * density
        typeface = Typeface.DEFAULT_BOLD
    }
    private val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Pal.accent.toArgb(); strokeWidth = 1.5f * density }
    private val hitRule = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99FFFFFF.toInt(); strokeWidth = 1.2f * density; style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(4 * density, 4 * density), 0f)
    }
    /**
     * The time range always contains at least −1 to 1, so `maxT - minT` is never below 2 and the
     * zero-time line is always in view; samples from −0.5 to 3 give the range −1 to 3.
     */
    private val minT = min(samples.minOfOrNull { it.t } ?: -1.0, -1.0)
    private val maxT = max(samples.maxOfOrNull { it.t } ?: 1.0, 1.0)
    /**
     * The maximum is rounded up and floored at 4, so an empty list gives 4, and a peak of 17.3
     * gives 18, with grid labels 0, 4.5, 9, 13.5 and 18 shown rounded by "%.0f".
     */
    private val maxV = max(ceil(samples.maxOfOrNull { value(it) } ?: 4.0), 4.0)
    private fun value(s: GSample) = if (speed) Units.toDisplay(s.kmh) else s.g
    /**
     * Assigning this directly does not call `invalidate()`; only the touch handler redraws after
     * changing it.
     */
    var selected: Double? = null
    private val left get() = 30f * density
    private val bottom get() = 18f * density

    /**
     * Maps minT to the left margin and maxT to 4 dp short of the right edge.
     */
    private fun timeToX(t: Double) = left + ((width - left - 4f * density) * ((t - minT) / (maxT - minT))).toFloat()
    /**
     * Maps maxV to 4 dp below the top and 0 to the bottom margin, so the Y axis grows upward.
     */
    private fun valueToY(v: Double) =
        4f * density + ((height - bottom - 4f * density) * (1 - v / maxV)).toFloat()

    override fun onDraw(c: Canvas) {
        // grid
        for (i in 0..4) {
            val gv = maxV * i / 4
            val gy = valueToY(gv)
            c.drawLine(left, gy, width.toFloat(), gy, grid)
            c.drawText("%.0f".format(gv), 2f * density, gy + 3f * density, label)
        }
        for (i in 0..4) {
            val tv = minT + (maxT - minT) * i / 4
            val txt = "%+.0f s".format(tv)
            val tx = timeToX(tv) - 10f * density
            // Each label starts 10 dp left of its tick and is clamped between the left margin and
            // 34 dp from the right edge, so end labels stay on screen.
            c.drawText(txt, min(max(tx, left), width - 34f * density), height - 3f * density, label)
        }
        // curve
        val path = Path()
        // Points are joined in list order; the first sample starts the path.
        samples.forEachIndexed { i, s ->
            val x = timeToX(s.t); val y = valueToY(value(s))
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        c.drawPath(path, line)
        // zero-time line
        c.drawPath(Path().apply { moveTo(timeToX(0.0), 4f * density); lineTo(timeToX(0.0), height - bottom) }, hitRule)
        // selection rule
        selected?.let { c.drawLine(timeToX(it), 4f * density, timeToX(it), height - bottom, rule) }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Stops scrolling parents from taking over the gesture, so a drag scrubs the chart.
        parent?.requestDisallowInterceptTouchEvent(true)
        if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_MOVE) {
            // The width is floored at 1 px, which keeps the division finite before the view is
            // laid out.
            val frac = ((e.x - left) / max(width - left - 4f * density, 1f)).toDouble()
            val tv = (minT + frac * (maxT - minT)).coerceIn(minT, maxT)
            // Snaps to the time of the nearest sample; with no samples this becomes null.
            selected = samples.minByOrNull { abs(it.t - tv) }?.t
            onSelect(selected)
            invalidate()
        }
        // Consuming every event, including ACTION_DOWN, keeps the MOVE events coming; lifting the
        // finger leaves the last selection in place.
        return true
    }
}
