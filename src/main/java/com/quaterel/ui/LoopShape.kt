package com.quaterel.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/**
 * A loopy track winding through the rectangle, built from several connected bezier arcs.
 * Precomputes arc length so a fraction (0..1) maps to a point and to a draw-on path.
 */
internal class LoopShape(val points: List<Offset>) {
    /**
     * lengths[i] is the distance along the points from points[0] to points[i]. lengths[0] stays 0.
     */
    private val lengths = FloatArray(points.size)
    val total: Float

    init {
        var acc = 0f
        for (i in 1 until points.size) {
            acc += (points[i] - points[i - 1]).getDistance()
            lengths[i] = acc
        }
        // total is 0 when there are fewer than two points.
        total = acc
    }

    /** Path covering the given fraction of the loop (1f = whole track). */
    fun path(frac: Float = 1f): Path {
        val p = Path()
        if (points.isEmpty()) return p
        val target = total * frac
        p.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            // Example: with lengths 0, 10, 20 and a target of 15, the path reaches points[1] and
            // then runs halfway to points[2].
            if (lengths[i] <= target) p.lineTo(points[i].x, points[i].y)
            else {
                val seglen = lengths[i] - lengths[i - 1]
                // Guards against a zero-length segment when two points are equal.
                val t = if (seglen > 0f) (target - lengths[i - 1]) / seglen else 0f
                p.lineTo(
                    points[i - 1].x + (points[i].x - points[i - 1].x) * t,
                    points[i - 1].y + (points[i].y - points[i - 1].y) * t,
                )
                break
            }
        }
        return p
    }

    /** Point at the given fraction of the loop. */
    fun pointAt(frac: Float): Offset {
        if (points.isEmpty()) return Offset.Zero
        val target = total * frac
        for (i in 1 until points.size) {
            // The first point whose length reaches the target. A frac of 0 yields points[0].
            if (lengths[i] >= target) {
                val seglen = lengths[i] - lengths[i - 1]
                val t = if (seglen > 0f) (target - lengths[i - 1]) / seglen else 0f
                return Offset(
                    points[i - 1].x + (points[i].x - points[i - 1].x) * t,
                    points[i - 1].y + (points[i].y - points[i - 1].y) * t,
                )
            }
        }
        // Reached only when the target lies past the last length, for example when frac is above
        // 1.
        return points.last()
    }

    companion object {
        /** A closed loop of four cubic bezier arcs inside the given rectangle. */
        fun inRect(left: Float, top: Float, width: Float, height: Float): LoopShape {
            fun p(fx: Double, fy: Double) = Offset(left + width * fx.toFloat(), top + height * fy.toFloat())
            // Control points of each arc, as fractions of the rect.
            val arcs = listOf(
                listOf(p(0.15, 0.55), p(0.15, 0.20), p(0.30, 0.15), p(0.50, 0.20)),
                listOf(p(0.50, 0.20), p(0.70, 0.25), p(0.90, 0.20), p(0.85, 0.40)),
                listOf(p(0.85, 0.40), p(0.80, 0.60), p(0.80, 0.85), p(0.60, 0.80)),
                listOf(p(0.60, 0.80), p(0.40, 0.80), p(0.10, 0.85), p(0.15, 0.55)),
            )
            val pts = ArrayList<Offset>()
            // Each arc starts at s = 1 because its start equals the previous arc's end, so no
            // point is duplicated. The result has 1 + 4 × 40 = 161 points.
            pts.add(arcs[0][0])
            for (a in arcs) {
                for (s in 1..40) {
                    // Cubic Bezier in Bernstein form, sampled at 40 steps per arc.
                    val t = s / 40f
                    val mt = 1 - t
                    val x = mt * mt * mt * a[0].x + 3 * mt * mt * t * a[1].x +
                        3 * mt * t * t * a[2].x + t * t * t * a[3].x
                    val y = mt * mt * mt * a[0].y + 3 * mt * mt * t * a[1].y +
                        3 * mt * t * t * a[2].y + t * t * t * a[3].y
                    pts.add(Offset(x, y))
                }
            }
            return LoopShape(pts)
        }
    }
}
