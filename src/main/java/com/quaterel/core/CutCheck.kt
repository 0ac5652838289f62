package com.quaterel.core

/**
 * Detects a cut-course or missed-section lap. CutCheck compares the lap in
 * progress against the other laps and flags two signatures of an
 * out-of-place line: a lap that is too short, and a reference point the lap
 * never passes close to.
 *
 * Pure on purpose: the checker takes the laps and a caller-chosen tolerance
 * level. It enforces nothing.
 */
object CutCheck {

    class Verdict(val shortByM: Double, val maxGapM: Double)

    // Level presets, clamped to 0..2:
    //   0 strict: catch nearly everything
    //   1 common thresholds
    //   2 obvious only: big cuts and missed sections
    fun lengthLimit(level: Int) = doubleArrayOf(0.04, 0.07, 0.12)[level.coerceIn(0, 2)]
    fun gapLimit(level: Int) = doubleArrayOf(12.0, 20.0, 35.0)[level.coerceIn(0, 2)]

    /**
     * Check the in-progress lap against `others`, each a list of fixes in time
     * order. Returns a Verdict when the line looks wrong, else null.
     */
    fun check(path: List<LapPoint>, others: List<List<LapPoint>>, level: Int): Verdict? {
        // No verdict with fewer than two other laps, or with three or fewer fixes on this lap.
        if (others.size < 2 || path.size <= 3) return null
        val fin = path.last().d
        // The median length of the other laps is the mark to compare against.
        val completed = others.mapNotNull { it.lastOrNull()?.d }.sorted()
        if (completed.size < 2) return null
        // Taking index size/2 picks the upper middle value for even counts: 400, 410, 420 and 430
        // give 420.
        val median = completed[completed.size / 2]
        // A median of 60 or less gives no verdict.
        if (median <= 60.0) return null
        // Reference track: the lap nearest the median length.
        val ref = others.minByOrNull {
            kotlin.math.abs((it.lastOrNull()?.d ?: 0.0) - median)
        }!!
        // Example: median 400 and fin 360 give shortBy 40. At level 1 the limit is 400 × 0.07 =
        // 28, so the lap is flagged.
        val shortBy = (median - fin).coerceAtLeast(0.0)
        val gap = farthestGap(ref, path)
        // Either signal on its own is enough:
        //
        //   level 0   0.04  /  12 m
        //   level 1   0.07  /  20 m
        //   level 2   0.12  /  35 m
        val cutShort = shortBy > median * lengthLimit(level)
        val cutGap = gap > gapLimit(level)
        return if (cutShort || cutGap) Verdict(shortBy, gap) else null
    }

    /** Largest distance (m) from any reference fix to the nearest lap segment. */
    fun farthestGap(reference: List<LapPoint>, lap: List<LapPoint>): Double {
        val lat0 = reference.firstOrNull()?.lat ?: return 0.0
        if (lap.size < 2) return 0.0
        // Flat projection around the first reference fix. Longitude degrees shrink by cos(lat): at
        // 45°, 0.001° east is about 78.7 m.
        val coslat = Math.cos(Math.toRadians(lat0))
        // The lap is projected once and reused for every reference fix, so the cost is reference
        // size × lap size.
        val mxs = DoubleArray(lap.size) { eastMetres(reference.first(), coslat, lap[it]) }
        val mys = DoubleArray(lap.size) { northMetres(reference.first(), lap[it]) }
        var worst = 0.0
        for (p in reference) {
            val px = eastMetres(reference.first(), coslat, p)
            val py = northMetres(reference.first(), p)
            // The lap has at least two fixes, so one segment always replaces MAX_VALUE.
            var d = Double.MAX_VALUE
            for (i in 1 until lap.size)
                d = minOf(d, distanceToSegment(px, py, mxs[i - 1], mys[i - 1], mxs[i], mys[i]))
            worst = worst.coerceAtLeast(d)
        }
        return worst
    }

    private fun eastMetres(origin: LapPoint, cosLat: Double, p: LapPoint): Double =
        (p.lon - origin.lon) * 111320.0 * cosLat

    private fun northMetres(origin: LapPoint, p: LapPoint): Double =
        (p.lat - origin.lat) * 110540.0

    private fun distanceToSegment(
        px: Double, py: Double, ax: Double, ay: Double, bx: Double, by: Double
    ): Double {
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment uses t = 0, which measures to point a.
        val t = if (len2 > 0.0) ((px - ax) * dx + (py - ay) * dy) / len2 else 0.0
        // Clamping to 0..1 measures to the segment's ends rather than the infinite line.
        val tc = t.coerceIn(0.0, 1.0)
        val ex = px - (ax + tc * dx); val ey = py - (ay + tc * dy)
        return Math.sqrt(ex * ex + ey * ey)
    }
}
