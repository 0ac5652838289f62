package com.quaterel.core

/** Formats hours as "X h Y m" from two hours up, else as "N min". */
fun fmtHoursLeft(hours: Double): String {
    // Rounding comes before the threshold: 2.5 → 150 → "2 h 30 m"; 1.99 → 119 → "119 min".
    val min = Math.round(hours * 60).toInt()
    return if (min >= 120) "${min / 60} h ${min % 60} m" else "$min min"
}
