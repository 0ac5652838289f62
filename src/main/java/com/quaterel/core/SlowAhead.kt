package com.quaterel.core

/**
 * A slower rider ahead: [name] is the rider, [distance] your gap to them (m), [kmh] their speed.
 */
data class SlowAhead(val name: String, val distance: Double, val kmh: Double)
