package com.quaterel.core

/** A ride path point: lat/lon + speed. */
data class RoutePoint(val lat: Double, val lon: Double, val kmh: Double) {
    /**
     * lat/lon go through round6. Speed is rounded to one decimal, so 42.36 becomes 42.4.
     * Math.round returns a Long, and dividing by 10.0 turns it back into a Double.
     */
    fun toJson(): List<Any> = listOf(round6(lat), round6(lon), (Math.round(kmh * 10) / 10.0))
}
