/*
 * Keeps the fastest lap for each track as a ghost in Db.store, one JSON entry per track id, with a
 * null id stored as "none". offer saves a downsampled path only when the lap beats the stored one.
 * rebuild rescans saved sessions, skipping test, ride and dropped laps, and restores the best lap
 * when the stored one is thrown out. position replays a path by time.
 */
package com.quaterel.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object GhostStore {
    private fun key(trackId: String?) = "ghostV1-${trackId ?: "none"}"

    fun load(trackId: String?): SavedGhost? {
        val raw = Db.store.getString(key(trackId)) ?: return null
        val j = Json.parseOrNull(raw) as? Map<*, *> ?: return null
        val lap = j["lap"] as? Number ?: return null
        val points = Session.parsePath(j["points"])
        // A path under two points counts as no ghost, which matches the minimum that position
        // requires.
        if (points.size < 2) return null
        return SavedGhost(lap = lap.toDouble(), points = points)
    }

    /** Record `points` as the trophy if `lap` is faster than what's held. */
    fun offer(trackId: String?, lap: Double, points: List<LapPoint>) {
        val held = load(trackId)
        // On equal times the existing ghost is kept.
        if (held != null && held.lap <= lap) return
        val kept = downsample(points, 220)
        Db.store.putString(key(trackId), Json.write(mapOf("lap" to lap, "points" to kept.map { it.toJson() })))
    }

    fun clear(trackId: String?) = Db.store.putString(key(trackId), null)

    fun lapThrownOut(trackId: String?, lap: Double) {
        // Laps are matched within 0.001 s. With no stored ghost, the call returns early.
        if (abs((load(trackId)?.lap ?: return) - lap) < 0.001) rebuild(trackId)
    }

    fun rebuild(trackId: String?) {
        var bestLap: Double? = null
        var bestPoints: List<LapPoint> = emptyList()
        for (s in SessionStore.list()) {
            if (s.trackId != trackId || s.test || s.isRide) continue
            for (lap in SessionStore.withPaths(s.id, s.laps)) {
                if (lap.dropped) continue
                if (lap.path.size < 2) continue
                if (bestLap == null || lap.seconds < bestLap) {
                    bestLap = lap.seconds
                    bestPoints = lap.path
                }
            }
        }
        // Clearing first lets offer store the rescanned best even when it is slower than the
        // discarded lap.
        clear(trackId)
        if (bestLap != null) offer(trackId, bestLap, bestPoints)
    }

    /**
     * The point the trophy rider would be at after `elapsed` seconds. Null
     * once they've finished, or when there's nothing worth following.
     */
    fun position(pts: List<LapPoint>, elapsed: Double): GhostPosition? {
        if (pts.size < 2) return null
        val total = pts.last().t
        if (total <= 1 || elapsed >= total) return null
        var lo = 0
        var hi = pts.size - 1
        // Binary search finds the first point whose t is at or after elapsed.
        while (lo < hi) {
            val mid = (lo + hi) shr 1
            if (pts[mid].t < elapsed) lo = mid + 1 else hi = mid
        }
        if (lo == 0) return GhostPosition(pts[0].lat, pts[0].lon, 0.0)
        val a = pts[lo - 1]
        val b = pts[lo]
        // For example, a.t=10, b.t=12 and elapsed 11 give f=0.5, halfway between the two points.
        val f = if (b.t - a.t > 0) (elapsed - a.t) / (b.t - a.t) else 0.0
        return GhostPosition(
            lat = a.lat + (b.lat - a.lat) * f,
            lon = a.lon + (b.lon - a.lon) * f,
            fraction = max(0.0, min(1.0, elapsed / total)),
        )
    }
}
