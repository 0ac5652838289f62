package com.quaterel.core

/**
 * An auto-start line: a short segment you cross heading a certain direction to begin timing.
 *
 * @property lat / lon the midpoint of the line.
 * @property headingDeg the travel direction that counts as crossing (start the timer).
 * @property halfWidthM half-width in meters.
 * @property name short label of the line's location on the track (e.g. "Main Straight"); "" when unset.
 */
data class StartLine(val lat: Double, val lon: Double, val headingDeg: Double, val halfWidthM: Double = 15.0, val name: String = "") {
    /**
     * Name is written even when empty, so "" round-trips unchanged.
     */
    fun toJson() = jsonOf("lat" to lat, "lon" to lon, "h" to headingDeg, "w" to halfWidthM, "name" to name)

    companion object {
        // Only lat and lon are required; a missing heading becomes 0.0 and a missing width 15.0,
        // the constructor default.
        fun fromJson(m: Map<String, Any?>): StartLine? {
            val lat = m.dbl("lat") ?: return null
            val lon = m.dbl("lon") ?: return null
            return StartLine(lat, lon, m.dbl("h") ?: 0.0, m.dbl("w") ?: 15.0, m.str("name").orEmpty())
        }
    }
}
