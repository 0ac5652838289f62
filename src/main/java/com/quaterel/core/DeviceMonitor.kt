package com.quaterel.core

// Process-wide device vitals. Battery-life estimate: a charge-level trend
// while not charging, not instantaneous draw.

object DeviceMonitor {

    @Volatile var heat = 0                    // 0 cool, 1 warm, 2 hot, 3 very hot

    val heatName: String get() = when (heat) {
        0 -> "Cool"
        1 -> "Warm"
        2 -> "Hot"
        else -> "Very hot"
    }

    @Volatile var charging = false

    /**
     * -1 means no reading yet; hoursLeft returns null until a reading arrives.
     */
    @Volatile var batteryPct = -1

    private class Sample(val timeMs: Long, val pct: Int)
    private val samples = ArrayList<Sample>()

    fun update(pct: Int, isCharging: Boolean) {
        batteryPct = pct
        if (isCharging != charging) samples.clear()   // history is either charging or not, not both
        charging = isCharging
        val now = Clock.now()
        if (isCharging) return
        /**
         * A sample is added only when the level changes, so each sample marks when that level was
         * first seen.
         */
        if (samples.isEmpty() || samples.last().pct != pct) {
            samples.add(Sample(now, pct))
            // Keeps the last 40 level changes, so the trend spans at most that window.
            while (samples.size > 40) samples.removeAt(0)
        }
    }

    /** Percent per hour from the charge trend, or null until 0.1-hour spread. */
    val drainPerHour: Double? get() {
        if (charging || samples.size < 2) return null
        val older = samples.first()
        val newer = samples.last()
        val hours = (newer.timeMs - older.timeMs) / 3_600_000.0
        if (hours < 0.1) return null
        // Example: 80% falling to 74% over 1.5 h gives 4% per hour. 0.1 h is 6 minutes.
        val drop = older.pct - newer.pct
        if (drop <= 0) return null
        return drop / hours
    }

    val hoursLeft: Double?
        get() {
            val rate = drainPerHour ?: return null
            if (batteryPct < 0) return null
            // Example: 60% at 4% per hour gives 15 hours.
            return batteryPct / rate
        }
}
