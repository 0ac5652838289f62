package com.quaterel.core

import kotlin.math.abs

/** One detected corner. startD/endD/apexD are distances along the lap;
 *  minKmh is the slowest speed inside it (at the apex); entryKmh/exitKmh
 *  are the peak speeds just before/after. */
class Corner(
    val id: Int, val startD: Double, val endD: Double, val apexD: Double,
    val lat: Double, val lon: Double, val angle: Double,
    val entryKmh: Double, val minKmh: Double, val exitKmh: Double
) {
    /**
     * A zero angle counts as a left turn.
     */
    val isRight: Boolean get() = angle > 0
    val arrow: String get() = if (isRight) "R" else "L"

    /**
     * Buckets by absolute total heading change in degrees, e.g. 80 gives Tight and 130 gives
     * Hairpin.
     */
    val kind: String get() {
        val a = abs(angle)
        return when {
            a >= 120 -> "Hairpin"
            a >= 75  -> "Tight"
            a >= 50  -> "Medium"
            else     -> "Fast"
        }
    }

    var brakeD: Double? = null
    var brakeLat: Double? = null
    var brakeLon: Double? = null
    var brakeKmh: Double? = null

    /**
     * Clamped at zero, so a brake point past the apex reads as 0 m.
     */
    val brakeDistance: Double? get() = brakeD?.let { maxOf(0.0, apexD - it) }
}
