package com.quaterel.core

/** A check-in received from another rider. */
data class IncomingCheckIn(
    val id: String,
    val name: String,
    val seconds: Double,
    val manual: Boolean,
    val distance: Double?,
    val lat: Double?,
    val lon: Double?,
    val timeMs: Long,
)
