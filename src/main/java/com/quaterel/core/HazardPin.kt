/*
 * Holds one map hazard pin and converts it to and from a JSON-style map. Kind, note and
 * contributor are mutable so a pin can be edited in place.
 */
package com.quaterel.core

/**
 * A hazard pin (rocks, a hole, water…) at a spot, with its kind, note,
 * creation time and contributor.
 */
data class HazardPin(
    val id: String,
    val lat: Double,
    val lon: Double,
    var kind: String,
    var note: String,
    val createdMs: Long,
    var by: String? = null,
) {
    /**
     * Creation time is written under the short key "t", which fromJson reads back.
     */
    fun toJson(): Map<String, Any?> = jsonOf(
        "id" to id, "lat" to lat, "lon" to lon, "kind" to kind, "note" to note, "t" to createdMs, "by" to by,
    )

    companion object {
        // Returns null unless id, lat and lon all come back non-null. Otherwise kind defaults to
        // "other", note to empty and creation time to 0.
        fun fromJson(m: Map<String, Any?>): HazardPin? {
            val id = str(m, "id") ?: return null
            val lat = dbl(m, "lat") ?: return null
            val lon = dbl(m, "lon") ?: return null
            return HazardPin(
                id = id, lat = lat, lon = lon,
                kind = str(m, "kind") ?: "other",
                note = str(m, "note").orEmpty(),
                createdMs = lng(m, "t") ?: 0L,
                by = str(m, "by"),
            )
        }
    }
}
