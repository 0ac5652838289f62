package com.quaterel.core

import kotlin.math.cos

/**
 * A simple local projection (lat/lon -> meters around an origin).
 */
class LocalMap(val originLat: Double, val originLon: Double) {
    private val kLat = 111_194.92664455874 // meters per degree of latitude
    /**
     * Degrees of longitude shrink with cos(latitude); at origin latitude 60° this is about 55,597
     * m.
     */
    private val kLon = kLat * cos(Math.toRadians(originLat))

    fun x(lon: Double) = (lon - originLon) * kLon
    fun y(lat: Double) = (lat - originLat) * kLat

    fun lat(y: Double) = originLat + y / kLat
    fun lon(x: Double) = originLon + x / kLon
}
