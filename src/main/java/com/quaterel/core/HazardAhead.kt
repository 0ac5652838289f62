package com.quaterel.core

/** A hazard sitting ahead of the rider on their route. */
data class HazardAhead(val pin: HazardPin, val distance: Double, val timeMs: Long)
