package com.quaterel.core

/** One GPS sample along a lap. */
data class LapPoint(
    val d: Double,     // distance along the lap
    val t: Double,     // time along the lap
    val lat: Double,   // GPS latitude
    val lon: Double,   // GPS longitude
    val kmh: Double,   // speed at this point
) {
    /** Compact list [d,t,lat,lon,kmh] with 1 dp distance and speed / 2 dp time / 6 dp coords. */
    fun toJson(): List<Any> = listOf(
        Math.round(d * 10.0) / 10.0,
        Math.round(t * 100.0) / 100.0,
        round6(lat),
        round6(lon),
        Math.round(kmh * 10.0) / 10.0,
    )

    companion object {
        /** Parse one path point; null if it has fewer than 5 values. */
        fun fromJson(l: List<*>): LapPoint? {
            // Values past the fifth are ignored. A null or non-numeric value throws instead of
            // returning null. Values are read in the order toJson writes them.
            if (l.size < 5) return null
            return LapPoint(
                (l[0] as Number).toDouble(),
                (l[1] as Number).toDouble(),
                (l[2] as Number).toDouble(),
                (l[3] as Number).toDouble(),
                (l[4] as Number).toDouble(),
            )
        }
    }
}
