package com.quaterel.core

/**
 * Airtime state machine. A sustained low-G stretch is airtime; the peak G seen in
 * the short window after touchdown is the landing impact, and the jump fires once
 * that window has passed.
 */
class JumpDetector(
    /** Fired once a jump completes: (airSec, peak landing G). */
    private val onJump: (airSec: Double, landingG: Double) -> Unit,
    /** Fired whenever a new peak G since the last reset is set. */
    private val onPeak: (Double) -> Unit = {},
) {
    private enum class Phase { GROUND, AIR, LANDING }

    private val freefallG = 0.35
    private val freefallMinTime = 0.12
    private val landedG = 0.6
    private val landingWindow = 0.4
    private val minAirtime = 0.15
    private val maxAirtime = 5.0

    private var phase = Phase.GROUND
    private var airStart = 0.0
    private var airtime = 0.0
    private var landPeak = 0.0
    private var landUntil = 0.0
    private var lowSince: Double? = null
    private var maxG = 0.0

    /** Return the state machine to the ground state and clear the peak. */
    fun reset() {
        phase = Phase.GROUND
        lowSince = null
        maxG = 0.0
    }

    /** Feed one G sample with its timestamp (seconds). */
    fun feed(g: Double, t: Double) {
        // A new peak is reported only when it beats the stored peak by more than 0.05 G, so jitter
        // doesn't repeat onPeak; only reset() lowers it.
        if (g > maxG + 0.05) {
            maxG = g
            onPeak(g)
        }

        when (phase) {
            Phase.GROUND -> {
                if (g < freefallG) {
                    if (lowSince == null) lowSince = t
                    val since = lowSince
                    // Airtime begins only after 0.12 s below 0.35 G; a single high sample restarts
                    // that count.
                    if (since != null && t - since >= freefallMinTime) {
                        phase = Phase.AIR
                        // Airtime is measured from the first low sample, not from when the 0.12 s
                        // threshold is met.
                        airStart = since
                    }
                } else {
                    lowSince = null
                }
            }
            Phase.AIR -> when {
                g >= landedG -> {
                    val air = t - airStart
                    // Flights outside 0.15–5 s return to ground without firing onJump.
                    if (air >= minAirtime && air <= maxAirtime) {
                        phase = Phase.LANDING
                        airtime = air
                        landUntil = t + landingWindow
                        landPeak = g
                    } else {
                        phase = Phase.GROUND
                    }
                    lowSince = null
                }
                // With no landing after 5 s, the stretch is dropped as not a jump.
                t - airStart > maxAirtime -> {
                    phase = Phase.GROUND
                    lowSince = null
                }
            }
            Phase.LANDING -> {
                landPeak = maxOf(landPeak, g)
                // Fires on the first sample at or past the window end; if samples stop, the jump
                // never fires.
                if (t >= landUntil) {
                    onJump(airtime, landPeak)
                    phase = Phase.GROUND
                }
            }
        }
    }
}
