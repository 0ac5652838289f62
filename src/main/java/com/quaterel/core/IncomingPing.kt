package com.quaterel.core

/** A ping from another rider: name, distance in metres if known, and time in ms. */
data class IncomingPing(val name: String, val distance: Double?, val timeMs: Long)
