/*
 * Holds one track's yearly lap count and fastest lap, built by YearSummary.make.
 */
package com.quaterel.core

/**
 * best is the lowest bestLap seen, or null if no session had one.
 */
class YearTrack(val name: String, val laps: Int, val best: Double?)
