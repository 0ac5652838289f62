/*
 * Builds one feed post from a map. Missing text becomes empty, kind becomes "laps", and counts and
 * measures become zero, while bestLap and maxAir stay null when absent.
 */
package com.quaterel.app

import com.quaterel.core.dbl
import com.quaterel.core.int_
import com.quaterel.core.lng
import com.quaterel.core.str

/** A post to the community feed. [kind] is "ride" for a recorded ride and defaults to "laps". */
data class SharedRide(
    val id: String,
    val created: Long,
    val kind: String,
    val track: String,
    val bestLap: Double?,
    val laps: Int,
    val distanceM: Double,
    val topKmh: Double,
    val seconds: Double,
    val maxAir: Double?,
    val rider: MiniRider?,
) {
    /**
     * An exact, case-sensitive match, so the "laps" default and any other kind give false.
     */
    val isRide: Boolean get() = kind == "ride"

    companion object {
        /**
         * The cast only checks that rider is a Map; anything else, or no rider at all, gives null.
         */
        @Suppress("UNCHECKED_CAST")
        fun from(m: Map<String, Any?>): SharedRide = SharedRide(
            id = str(m, "id") ?: "",
            created = lng(m, "created") ?: 0L,
            kind = str(m, "kind") ?: "laps",
            track = str(m, "track") ?: "",
            bestLap = dbl(m, "bestLap"),
            laps = int_(m, "laps") ?: 0,
            distanceM = dbl(m, "distanceM") ?: 0.0,
            topKmh = dbl(m, "topKmh") ?: 0.0,
            seconds = dbl(m, "seconds") ?: 0.0,
            maxAir = dbl(m, "maxAir"),
            rider = (m["rider"] as? Map<String, Any?>)?.let { MiniRider.from(it) },
        )
    }
}
