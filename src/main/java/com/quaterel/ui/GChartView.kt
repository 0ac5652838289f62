/*
 * Draws a G-force trace as a line chart with grid lines, axis labels and a vertical rule at the
 * selected instant. Time and G ranges and tick lists are fixed once at construction from the
 * trace. xOf and yOf map values into the area left of the label column and above the bottom
 * margin. A touch down or drag turns its x position into a time, snaps it to the nearest sample,
 * stores that in selected, reports it through onSelect and redraws.
 */
package com.quaterel.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

import androidx.compose.ui.graphics.toArgb

import com.quaterel.core.GSample
import com.quaterel.core.fmtClock

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Lightweight G-force view. Tap/drag highlights an instant and reports its time. */
internal class GChartView(
    ctx: Context,
    private val trace: List<GSample>,
    private val onSelect: (Double?) -> Unit,
) : View(ctx) {

    private val density = ctx.resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.5f * density; strokeJoin = Paint.Join.ROUND
    }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x29FFFFFF; strokeWidth = 1f }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99FFFFFF.toInt(); textSize = 10f * density; typeface = Typeface.DEFAULT
    }
    private val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB3FFFFFF.toInt(); strokeWidth = 1f * density
    }

    private val minT = trace.minOfOrNull { it.t } ?: 0.0
    /**
     * The end is kept at least one unit past the start so xOf never divides by zero: a single
     * sample at t=5 gives the range 5..6, and an empty trace gives 0..1.
     */
    private val maxT = trace.maxOfOrNull { it.t }?.coerceAtLeast(minT + 1) ?: 1.0
    private val gTicks = niceTicks(0.0, max(trace.maxOfOrNull { it.g } ?: 1.0, 1.0), 4)
    /**
     * Taking the larger of the top tick and the peak keeps the whole trace inside the plot.
     */
    private val maxG = max(gTicks.lastOrNull() ?: 1.0, trace.maxOfOrNull { it.g } ?: 1.0)
    private val tTicks = niceTicks(minT, maxT, 4)
    private val right = 30f * density
    private val bottom = 18f * density

    private fun xOf(t: Double) = ((width - right) * ((t - minT) / (maxT - minT))).toFloat()
    /**
     * The y axis is inverted, so g=0 sits on the bottom margin and g=maxG sits 4 dp below the top.
     */
    private fun yOf(g: Double) = 4f * density + ((height - bottom - 4f * density) * (1 - g / maxG)).toFloat()

    override fun onDraw(c: Canvas) {
        for (g in gTicks) {
            c.drawLine(0f, yOf(g), width - right, yOf(g), grid)
            c.drawText(fmtNum(g), width - right + 5 * density, yOf(g) + 3.5f * density, label)
        }
        for (t in tTicks) {
            c.drawLine(xOf(t), 4 * density, xOf(t), height - bottom, grid)
            // The label's x is clamped between 0 and 30 dp left of the label column so the text
            // stays on screen.
            c.drawText(fmtClock(t), max(0f, min(xOf(t) - 2 * density, width - right - 30 * density)),
                height - 3 * density, label)
        }
        line.color = Pal.accent.toArgb()
        val path = Path()
        trace.forEachIndexed { i, s -> if (i == 0) path.moveTo(xOf(s.t), yOf(s.g)) else path.lineTo(xOf(s.t), yOf(s.g)) }
        c.drawPath(path, line)
        selected?.let { c.drawLine(xOf(it), 4 * density, xOf(it), height - bottom, rule) }
    }

    var selected: Double? = null

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Keeps a scrolling parent from taking over horizontal drags.
        parent?.requestDisallowInterceptTouchEvent(true)
        if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_MOVE) {
            // Width is floored at 1 so a touch before layout does not divide by zero.
            val frac = (e.x / max(width - right, 1f)).toDouble()
            // Clamping makes drags past either edge select the first or last time.
            val t = minT + (frac * (maxT - minT)).coerceIn(0.0, maxT - minT)
            // An empty trace yields null, which is still reported and clears the rule.
            val nearest = trace.minByOrNull { abs(it.t - t) }
            selected = nearest?.t
            onSelect(selected)
            invalidate()
        }
        return true
    }
}
