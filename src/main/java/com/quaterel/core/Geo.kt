/*
 * Spherical helpers on degrees: haversine distance, initial bearing, eight-point compass names,
 * bearing difference, six-decimal rounding and even thinning of lists.
 */
package com.quaterel.core

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

const val EARTH_RADIUS_M = 6_371_000.0

/** Great-circle distance by the haversine formula. */
fun metresBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val p1 = Math.toRadians(lat1)
    val p2 = Math.toRadians(lat2)
    val dl = Math.toRadians(lon2 - lon1)
    val a = sin((p2 - p1) / 2).pow(2) + cos(p1) * cos(p2) * sin(dl / 2).pow(2)
    // min(1.0, …) keeps rounding error from pushing asin outside its domain.
    return 2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(a)))
}

fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val p1 = Math.toRadians(lat1)
    val p2 = Math.toRadians(lat2)
    val dl = Math.toRadians(lon2 - lon1)
    val y = sin(dl) * cos(p2)
    val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
    // atan2 gives -180..180, and adding 360 before the remainder maps the result to [0, 360).
    return (Math.toDegrees(atan2(y, x)) + 360) % 360
}

private val DIRS = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

fun cardinal(deg: Double): String {
    val d = ((deg % 360) + 360) % 360
    // The added 0.5 centres each 45° sector on its name: 22.4° gives N, 22.5° gives NE, and 350°
    // reaches 8, which wraps to N.
    return DIRS[floor((d / 45) + 0.5).toInt() % 8]
}

/** Positive course change between two bearings, in [0, 180]. */
fun angleDiff(a: Double, b: Double): Double {
    var d = abs(a - b) % 360
    if (d > 180) d = 360 - d
    return d
}

fun round6(v: Double): Double {
    val p = 1_000_000.0
    return Math.round(v * p) / p
}

fun <T> downsample(list: List<T>, maxCount: Int): List<T> {
    if (list.size <= maxCount || maxCount < 2) return list
    val step = (list.size - 1).toDouble() / (maxCount - 1)
    // Indices are evenly spaced and include both ends: 10 items reduced to 4 gives step 3 and
    // indices 0, 3, 6, 9.
    return (0 until maxCount).map { list[(it * step).roundToInt().coerceIn(0, list.size - 1)] }
}
