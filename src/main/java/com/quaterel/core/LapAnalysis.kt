package com.quaterel.core

import kotlin.math.abs
import kotlin.math.sqrt

/** Number of equal distance chunks used for delta and consistency analysis. */
const val analysisChunks = 24

/** Elapsed time for a point a given distance along a lap (binary search). The points
 *  are expected to be sorted by distance. */
fun timeAt(path: List<LapPoint>, d: Double): Double {
    val first = path.firstOrNull() ?: return 0.0
    if (d <= first.d) return first.t
    val last = path.last()
    if (d >= last.d) return last.t
    var lo = 0
    var hi = path.size - 1
    // Lower-bound search: lo ends at the first point whose distance is at least d, which is never
    // index 0 here because d is past the first point.
    while (lo < hi) { val mid = (lo + hi) / 2; if (path[mid].d < d) lo = mid + 1 else hi = mid }
    val p0 = path[maxOf(lo - 1, 0)]
    val p1 = path[lo]
    val span = p1.d - p0.d
    // Two samples at the same distance would divide by zero, so the earlier sample's time is used
    // instead.
    val f = if (span > 0) (d - p0.d) / span else 0.0
    return p0.t + (p1.t - p0.t) * f
}

/** Interpolated lat/lon at a given distance along a lap (binary search). */
fun coordinateAt(path: List<LapPoint>, d: Double): LatLon {
    val first = path.firstOrNull() ?: return LatLon(0.0, 0.0)
    if (d <= first.d) return LatLon(first.lat, first.lon)
    val last = path.last()
    if (d >= last.d) return LatLon(last.lat, last.lon)
    var lo = 0
    var hi = path.size - 1
    while (lo < hi) { val mid = (lo + hi) / 2; if (path[mid].d < d) lo = mid + 1 else hi = mid }
    val p0 = path[maxOf(lo - 1, 0)]
    val p1 = path[lo]
    val span = p1.d - p0.d
    val f = if (span > 0) (d - p0.d) / span else 0.0
    return LatLon(p0.lat + (p1.lat - p0.lat) * f, p0.lon + (p1.lon - p0.lon) * f)
}

/** GPS coordinates of the section between two lap distances (endpoints interpolated). */
fun slicePath(path: List<LapPoint>, d0: Double, d1: Double): List<LatLon> {
    val pts = mutableListOf<LatLon>()
    pts.add(coordinateAt(path, d0))
    for (p in path) if (p.d > d0 && p.d < d1) pts.add(LatLon(p.lat, p.lon))
    pts.add(coordinateAt(path, d1))
    return pts
}

/** Per-chunk elapsed time for one lap (null if too short). */
fun chunkTimes(path: List<LapPoint>, n: Int): List<Double>? {
    if (path.size < 4 || n <= 0) return null
    val total = path.last().d
    // Laps of 50 distance units or less are rejected as too short to split.
    if (total <= 50) return null
    val out = ArrayList<Double>()
    // Chunk boundaries are fractions of this lap's own length, e.g. total 1200 and n 24 give a
    // boundary every 50. The chunks sum to the last time minus the first.
    var prevT = timeAt(path, 0.0)
    for (i in 1..n) {
        val t = timeAt(path, i * total / n)
        out.add(t - prevT)
        prevT = t
    }
    return out
}

/**
 * Per-chunk time difference of lap [a] minus lap [b], each chunk placed on [b]'s track —
 * negative delta = [a] was faster in that chunk. Returns null if there is not enough
 * usable GPS data.
 */
fun compareLaps(
    a: List<LapPoint>,
    b: List<LapPoint>,
    n: Int = analysisChunks,
): List<CompareChunk>? {
    val ta = chunkTimes(a, n) ?: return null
    val tb = chunkTimes(b, n) ?: return null
    val total = b.lastOrNull()?.d ?: return null
    // Each lap is split by its own length, so chunk i compares the same fraction of both laps even
    // when their lengths differ.
    return (0 until n).map { i ->
        val d0 = i * total / n
        val d1 = (i + 1) * total / n
        CompareChunk(gain = ta[i] - tb[i], coords = slicePath(b, d0, d1))
    }
}

/**
 * Consistency heat data — std deviation of each chunk's time across the valid laps,
 * placed on the reference lap's track. Returns null if fewer than 3 usable laps or the
 * reference lap is too short.
 */
fun consistencyHeat(
    paths: List<List<LapPoint>>,
    reference: List<LapPoint>,
    n: Int = analysisChunks,
): List<HeatChunk>? {
    val all = paths.mapNotNull { chunkTimes(it, n) }
    if (all.size < 3) return null
    val total = reference.lastOrNull()?.d ?: return null
    if (total <= 50) return null
    return (0 until n).map { i ->
        val vals = all.map { it[i] }
        val mean = vals.sum() / vals.size
        // Population variance: it divides by the lap count, not the count minus one.
        val variance = vals.sumOf { (it - mean) * (it - mean) } / vals.size
        HeatChunk(
            spread = sqrt(variance),
            coords = slicePath(reference, i * total / n, (i + 1) * total / n),
        )
    }
}

/** Signed seconds formatted as "+0.84 s" / "-0.42 s". */
fun fmtGain(seconds: Double): String {
    val sign = if (seconds >= 0) "+" else "-"
    return sign + ("%.2f".format(abs(seconds))) + " s"
}
