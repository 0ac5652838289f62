package com.quaterel.app

import com.quaterel.core.dbl
import com.quaterel.core.str

/** A public career stats block, read straight from the server's map. */
data class PublicStats(val m: Map<String, Any?>) {
    /**
     * Every getter reads the map again on each access and gives null when the key is missing.
     */
    val level: Double? get() = dbl(m, "level")
    val levelName: String? get() = str(m, "levelName")
    val rides: Double? get() = dbl(m, "rides")
    val laps: Double? get() = dbl(m, "laps")
    val km: Double? get() = dbl(m, "km")
    val hours: Double? get() = dbl(m, "hours")
    val topKmh: Double? get() = dbl(m, "topKmh")
    val bestAir: Double? get() = dbl(m, "bestAir")
    /** The current weekly streak. */
    val weekStreak: Double? get() = dbl(m, "weekStreak")
    /** The best weekly streak ever reached. */
    val bestWeekStreak: Double? get() = dbl(m, "bestWeekStreak")

    /**
     * Only level and rides are checked, so other stats may be present while this is true.
     */
    val isEmpty: Boolean get() = level == null && rides == null
}
