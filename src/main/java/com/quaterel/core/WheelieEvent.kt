package com.quaterel.core

/** One wheelie: start time, duration, peak pitch and distance covered. */
class WheelieEvent(val startMs: Long, val seconds: Double, val peakDeg: Double, val distanceM: Double)
