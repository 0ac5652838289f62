/*
 * Models one maintenance schedule entry and converts it to and from a JSON object under short
 * keys; a non-null distance interval switches the entry from hour-based to distance-based
 * tracking.
 */
package com.quaterel.core

import java.util.UUID

/**
 * One maintenance schedule line.
 * Due by hours (default) or odometer distance when intervalKm is set.
 */
data class MaintItem(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var intervalHours: Double,
    var lastDoneHours: Double = 0.0,
    var intervalKm: Double? = null,
    var lastDoneKm: Double? = null,
) {
    val byKm: Boolean get() = intervalKm != null
    fun toJson(): JsonObject = jsonOf(
        "id" to id, "name" to name, "ih" to intervalHours,
        "lh" to lastDoneHours, "ik" to intervalKm, "lk" to lastDoneKm,
    )
    companion object {
        fun fromJson(m: JsonObject): MaintItem? {
            // An entry with no id yields null; other missing fields fall back to an empty name,
            // zero hours or null distance.
            val id = str(m, "id") ?: return null
            return MaintItem(
                id = id,
                name = str(m, "name") ?: "",
                intervalHours = dbl(m, "ih") ?: 0.0,
                lastDoneHours = dbl(m, "lh") ?: 0.0,
                intervalKm = dbl(m, "ik"),
                lastDoneKm = dbl(m, "lk"),
            )
        }
    }
}
