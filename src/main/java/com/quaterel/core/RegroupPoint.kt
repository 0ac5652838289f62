/*
 * A named point with coordinates, a millisecond time and a mine flag.
 */
package com.quaterel.core

data class RegroupPoint(
    val name: String,
    val lat: Double,
    val lon: Double,
    val timeMs: Long,
    val mine: Boolean,
)
