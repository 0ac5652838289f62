/*
 * Holds a location's hit and ride counts, worst G and optional track.
 */
package com.quaterel.core

class HitSpot internal constructor(
    val lat: Double,
    val lon: Double,
    val hits: Int,
    val rides: Int,
    val worstG: Double,
    val track: String?,
)
