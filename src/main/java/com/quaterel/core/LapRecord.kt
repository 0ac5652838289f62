package com.quaterel.core

/**
 * One completed lap: lap time, best-lap flag, peak speed, distance, sector times,
 * the GPS path, the position of the peak speed and a user flag.
 */
data class LapRecord(
    val seconds: Double,
    val best: Boolean,
    val maxKmh: Double,
    val distanceM: Double,
    val dropped: Boolean = false,
    val sectors: List<Double> = emptyList(), // raw sector times in seconds, as many as were timed this lap
    val path: List<LapPoint> = emptyList(),  // GPS points of the lap
    val peakLat: Double? = null,             // position where max speed occurred
    val peakLon: Double? = null,
    val flagged: Boolean = false,
) {
    /**
     * False flags and empty sectors are written as null and the path is never written, so a round
     * trip through fromJson returns an empty path.
     */
    fun toJson(): Map<String, Any?> = jsonOf(
        "s" to seconds,
        "b" to best,
        "m" to maxKmh,
        "d" to distanceM,
        "x" to (if (dropped) true else null),
        "sc" to (if (sectors.isEmpty()) null else sectors),
        // pl = [lat, lon] where max speed occurred.
        "pl" to (if (peakLat != null && peakLon != null) listOf(peakLat, peakLon) else null),
        "f" to (if (flagged) true else null),
    )

    companion object {
        // Only a null lap time rejects the record; any other missing field falls back to false or
        // 0.0.
        fun fromJson(m: Map<String, Any?>): LapRecord? {
            val s = dbl(m, "s") ?: return null
            // Non-numeric sector entries are skipped, so the list can come back shorter than it
            // was.
            val sectors = (list(m, "sc") ?: emptyList<Any?>())
                .mapNotNull { (it as? Number)?.toDouble() }
            // Each coordinate is read on its own, so a one-element "pl" sets only peakLat.
            val pl = list(m, "pl")
            val (plat, plon) =
                (pl?.getOrNull(0) as? Number)?.toDouble() to (pl?.getOrNull(1) as? Number)?.toDouble()
            return LapRecord(
                seconds = s,
                best = bool(m, "b") ?: false,
                maxKmh = dbl(m, "m") ?: 0.0,
                distanceM = dbl(m, "d") ?: 0.0,
                dropped = bool(m, "x") ?: false,
                sectors = sectors,
                path = emptyList(), // the path is not persisted
                peakLat = plat,
                peakLon = plon,
                flagged = bool(m, "f") ?: false,
            )
        }
    }
}
