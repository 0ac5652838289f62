package com.quaterel.core

/**
 * Sector splits along a lap. `samples` are (cumulative distance, elapsed time)
 * pairs; the lap is cut into `count` sectors of equal distance.
 */
fun sectorTimes(samples: List<DoubleArray>, count: Int = 4): List<Double> {
    if (samples.size < 2) return emptyList()
    val total = samples.last()[0]
    if (total <= 1) return emptyList()
    val splits = mutableListOf<Double>()
    var prev = 0.0
    for (i in 1..count) {
        // The last split ends at the final sample's time rather than an interpolated one.
        val at = if (i == count) samples.last()[1] else timeAt(samples, (i * total) / count)
        splits += at - prev
        prev = at
    }
    return splits
}

private fun timeAt(list: List<DoubleArray>, d: Double): Double {
    var lo = 0
    var hi = list.size - 1
    while (lo < hi) {
        val mid = (lo + hi) shr 1
        if (list[mid][0] < d) lo = mid + 1 else hi = mid
    }
    // Binary search finds the first sample at or past `d`; at or before the first sample its time
    // is used, otherwise time is interpolated by distance.
    if (lo == 0) return list[0][1]
    val a = list[lo - 1]
    val b = list[lo]
    val f = if (b[0] - a[0] > 0) (d - a[0]) / (b[0] - a[0]) else 0.0
    return a[1] + (b[1] - a[1]) * f
}

/**
 * Theoretical best lap: the fastest recorded time for each sector, summed.
 */
fun idealLap(sectors: List<List<Double>>): Double? {
    if (sectors.size < 2) return null
    val n = sectors.first().size
    if (n == 0) return null
    var total = 0.0
    for (i in 0 until n) {
        // Laps whose sector count differs from the first lap's are left out of every sector.
        total += sectors.filter { it.size == n }.minOfOrNull { it[i] } ?: return null
    }
    return total
}
