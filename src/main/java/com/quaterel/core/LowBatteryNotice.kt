package com.quaterel.core

/**
 * A low-battery notice: the rider's name, the battery percentage and the time of the notice.
 */
data class LowBatteryNotice(val name: String, val pct: Int, val timeMs: Long)
