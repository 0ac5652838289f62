package com.quaterel.core

/** Live status of the current lap. */
class LapStatus(
    /** Seconds spent on the current lap so far. */
    val lapElapsed: Double,
    /** The typical lap time, or null while none is known. */
    val typicalLap: Double?,
    /** Live distance from the timing line. */
    val distanceFromLine: Double,
)
