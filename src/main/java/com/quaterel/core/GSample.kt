/*
 * One recorded sample of time, g and speed, with an optional position, stored as a compact JSON
 * array.
 */
package com.quaterel.core

data class GSample(
    val t: Double,
    val g: Double,
    val kmh: Double,
    val lat: Double? = null,
    val lon: Double? = null,
) {
    /**
     * Position is written only when both coordinates are set, giving 3 or 5 elements.
     */
    fun toJson(): List<Any?> = if (lat != null && lon != null) {
        listOf(t, g, kmh, lat, lon)
    } else {
        listOf(t, g, kmh)
    }

    companion object {
        fun fromJson(x: Any?): GSample? {
            val a = x as? List<*> ?: return null
            // Fewer than three elements yields null, while a non-number in the first three throws
            // ClassCastException.
            if (a.size < 3) return null
            return GSample(
                t = (a[0] as Number).toDouble(),
                g = (a[1] as Number).toDouble(),
                kmh = (a[2] as Number).toDouble(),
                lat = (a.getOrNull(3) as? Number)?.toDouble(),
                lon = (a.getOrNull(4) as? Number)?.toDouble(),
            )
        }
    }
}
