package com.quaterel.core

/**
 * The timeMs comes from the clock when the moto finishes.
 */
class MotoResult(
    val laps: Int,
    val best: Double?,     // seconds
    val total: Double,     // seconds from start to the flag
    val timeMs: Long
)
