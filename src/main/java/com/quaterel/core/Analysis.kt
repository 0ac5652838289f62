/*
 * Lap-time helpers: detect and drop slow opening laps, then summarise laps by consistency, mean
 * and median.
 */
package com.quaterel.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

fun warmupLapCount(laps: List<Double>): Int {
    if (laps.size < 3) return 0
    val typical = laps.sorted()[laps.size / 2]
    var warm = 0
    // Counts only leading laps, at most three, that are over 7% slower than the median. min always
    // leaves at least two laps.
    for (lap in laps.take(3)) { if (lap > typical * 1.07) warm++ else break }
    return min(warm, laps.size - 2)
}

fun cleanLaps(laps: List<Double>): List<Double> = laps.drop(warmupLapCount(laps))

fun consistencyScore(laps: List<Double>): Int? {
    if (laps.size < 3) return null
    val mean = laps.sum() / laps.size
    if (mean <= 0) return null
    val variance = laps.sumOf { (it - mean) * (it - mean) } / laps.size
    val stdev = sqrt(variance)
    // 1% relative spread costs 10 points, clamped to 0–100. For example, mean 60 and stdev 0.6
    // score 90.
    return Math.round(max(0.0, min(100.0, 100.0 - (stdev / mean) * 1000.0))).toInt()
}

fun averageLap(laps: List<Double>): Double? = if (laps.isEmpty()) null else laps.sum() / laps.size

fun typicalLap(laps: List<Double>): Double? = if (laps.isEmpty()) null else laps.sorted()[laps.size / 2]
