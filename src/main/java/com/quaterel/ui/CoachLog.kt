package com.quaterel.ui

import com.quaterel.core.RiderStatus

/**
 * Accumulates each rider's completed laps from coach polls.
 */
object CoachLog {
    class Lap(val time: Double, val atMs: Long)
    /** riderId → that rider's completed laps (oldest first) */
    val laps = HashMap<String, MutableList<Lap>>()
    /** riderId → (lapNo, lastLap) last seen, to detect a NEW completed lap */
    private val lastSeen = HashMap<String, Pair<Int?, Double?>>()

    /**
     * Polls may arrive from several threads, so record and clear share one lock.
     */
    @Synchronized
    fun record(riders: List<RiderStatus>) {
        for (r in riders) {
            val prev = lastSeen[r.id]
            lastSeen[r.id] = r.lapNo to r.lastLap
            // Null or non-positive lap times are skipped, but lastSeen is still updated.
            val lt = r.lastLap ?: continue
            if (lt <= 0) continue
            if (prev == null) {
                // first sighting: seed the most recent lap if we have no history; don't double count
                if (laps[r.id] == null) laps[r.id] = mutableListOf(Lap(lt, r.updatedMs))
                continue
            }
            // A lap counts as new if either the lap number or the lap time changed.
            val newLap = prev.second != lt || r.lapNo != prev.first
            if (newLap) laps.getOrPut(r.id) { mutableListOf() }.add(Lap(lt, r.updatedMs))
        }
    }

    /**
     * Only laps are cleared and lastSeen stays, so the next poll won't re-add a rider's current
     * lap.
     */
    @Synchronized
    fun clear() { laps.clear() }
}
