package com.quaterel.core

/**
 * Climb and range of the second values of [p] after a three-point moving
 * average; null for fewer than three points.
 */
fun profileStats(p: List<Pair<Double, Double>>): ProfileStats? {
    if (p.size <= 2) return null
    val raw = p.map { it.second }
    val alts = raw.toMutableList()
    // Endpoints stay raw. Each average reads the raw values, so an earlier result never feeds a
    // later one.
    for (i in 1 until alts.size - 1) {
        alts[i] = (raw[i - 1] + raw[i] + raw[i + 1]) / 3.0
    }
    var gain = 0.0
    // Only rises count. For example, [0, 3, 0] smooths to [0, 1, 0], giving gain 1 and range 1.
    for (i in 1 until alts.size) gain += maxOf(0.0, alts[i] - alts[i - 1])
    return ProfileStats(gain, (alts.maxOrNull() ?: 0.0) - (alts.minOrNull() ?: 0.0))
}
