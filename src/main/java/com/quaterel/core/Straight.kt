package com.quaterel.core

/**
 * A straight between two corners.
 */
class Straight(
    val id: Int,
    /** Corner at the start of this straight. */
    val fromCorner: Int,
    /** Corner at the end of this straight. */
    val toCorner: Int,
    /** Length in metres. */
    val lengthM: Double,
    /** Top speed (km/h). */
    val topKmh: Double,
    val lat: Double,
    val lon: Double,
)
