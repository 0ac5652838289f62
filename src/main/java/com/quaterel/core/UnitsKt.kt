@file:JvmName("UnitsKt")

package com.quaterel.core

import kotlin.math.abs

/** Lap/time format, 1:23.45 */
fun fmtLap(s: Double?): String {
    if (s == null || s.isNaN()) return "--:--.--"
    // The sign is dropped, so -83.45 and 83.45 both give "1:23.45".
    val t = abs(s)
    val hundredths = Math.round(t * 100)
    val m = (hundredths / 6000).toInt()
    val r = hundredths / 100.0 - m * 60
    // %05.2f semantics: zero-pad to width 5 INCLUDING the dot (e.g. 02.05).
    return "%d:%05.2f".format(m, r)
}

fun fmtDelta(s: Double?): String {
    if (s == null || s.isNaN()) return "--"
    // Always signed, such as "+0.35" or "-1.20".
    return "%+.2f".format(s)
}

fun fmtClock(sec: Double): String {
    // Fractions are truncated and negative values clamp to zero; 3725.9 gives "1:02:05".
    val total = sec.toInt().coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Aggregate duration ("3 h 20 min" / "42 min" / "18 s"). */
fun fmtDuration(sec: Double): String {
    val total = sec.toInt().coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    // 12000 s gives "3 h 20 min", and a whole hour gives "1 h 0 min".
    return when {
        h > 0 -> "$h h $m min"
        m > 0 -> "$m min"
        else -> "$total s"
    }
}

/** Duration in hours ("1.3 h"). */
fun fmtHours(hours: Double): String = "%.1f h".format(hours)

/** Trim trailing .0 (12.0 -> "12"). */
fun fmtNum(v: Double): String = if (v == Math.rint(v)) "${v.toLong()}" else "%.1f".format(v)

/** Used fuel in the user's chosen unit ("3.4 L" / "0.9 gal (US)"); values are stored in litres. */
fun fmtFuelUsed(litres: Double): String = "%.1f %s".format(Units.fuel(litres), Units.fuelLabel())
