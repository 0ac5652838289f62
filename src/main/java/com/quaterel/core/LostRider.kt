package com.quaterel.core

/**
 * A rider whose live position was lost: the last known position, speed and course,
 * and when the rider was last seen.
 */
data class LostRider(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val kmh: Double,
    val course: Double?,
    val lastSeenMs: Long,
)
