package com.quaterel.core

/** A single hard hit found in a logged ride. */
class HardHit(
    val sessionId: String,
    val dateMs: Long,
    val track: String?,
    val atSec: Double,   // seconds into that ride
    val g: Double,
    val kmh: Double,
    val lat: Double?,
    val lon: Double?,
    val nearJump: Boolean,
    val late: Boolean,
) {
    /**
     * Each band includes its lower edge: 4.0 g is severity 2 and 6.0 g is severity 3.
     */
    val severity: Int get() = when {
        g >= HardHitFinder.VIOLENT_MIN_G -> 3
        g >= 4.0 -> 2
        else -> 1
    }
    val label: String get() = when (severity) {
        3 -> "Heavy hit"
        2 -> "Hard hit"
        else -> "Bump"
    }
}
