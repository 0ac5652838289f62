/*
 * One jump with its time, speed, landing G, optional position and lap, mapped to and from short
 * JSON keys.
 */
package com.quaterel.core

data class JumpRecord(
    val timeSec: Double,
    val airSec: Double,
    val landingG: Double,
    val kmh: Double,
    val lat: Double?,
    val lon: Double?,
    val lap: Int,
) {
    fun toJson(): Map<String, Any?> =
        jsonOf("t" to timeSec, "air" to airSec, "g" to landingG, "kmh" to kmh, "lat" to lat, "lon" to lon, "lap" to lap)

    companion object {
        fun fromJson(m: Map<String, Any?>): JumpRecord? {
            // A map without "t" yields no record; lat and lon stay null when absent.
            val t = dbl(m, "t") ?: return null
            // The lap is read as a double and truncated, so 3.0 becomes 3.
            return JumpRecord(
                t,
                dbl(m, "air") ?: 0.0,
                dbl(m, "g") ?: 0.0,
                dbl(m, "kmh") ?: 0.0,
                dbl(m, "lat"),
                dbl(m, "lon"),
                (dbl(m, "lap") ?: 0.0).toInt(),
            )
        }
    }
}
