package com.quaterel.core

/**
 * Finds hard-hit moments — samples whose g load reaches a threshold — in
 * sessions, and groups them into repeated hit spots for the map.
 */
object HardHitFinder {

    private const val MIN_GAP_S = 3.0
    private const val SPOT_METRES = 40.0
    private const val MIN_VISITS = 2
    /** The review's threshold range: bumps start at 3 g, heavy hits at 6 g. */
    const val BUMP_MIN_G = 3.0
    const val VIOLENT_MIN_G = 6.0

    /** Every qualifying moment in [sessions], newest first. Test sessions are
     *  skipped. Samples within [MIN_GAP_S] of each other count as ONE moment,
     *  keeping the peak. */
    fun find(sessions: List<Session>, minG: Double): List<HardHit> = buildList {
        for (s in sessions) {
            if (s.test || s.gTrace.isEmpty()) continue
            // The floor of 1.0 keeps the last-third cut above zero. For example, 600 moving
            // seconds with a last sample at 540 gives 600, so hits after t=400 count as late.
            val duration = maxOf(s.movingSeconds.toDouble(), s.gTrace.last().t, 1.0)

            val kept = mutableListOf<GSample>()
            var last = -100.0
            for (p in s.gTrace) {
                if (p.g < minG) continue
                // The gap is measured from the previous qualifying sample, so samples at 0, 2, 4
                // and 6 s chain into one moment. On a tie the earlier peak stays.
                if (kept.isNotEmpty() && p.t - last <= MIN_GAP_S) {
                    if (p.g > kept.last().g) kept[kept.lastIndex] = p
                } else {
                    kept.add(p)
                }
                last = p.t
            }
            for (p in kept) {
                // The window runs from 2 s before takeoff to 3 s after landing.
                val overAir = s.jumpList.any { j ->
                    p.t >= j.timeSec - 2 && p.t <= j.timeSec + j.airSec + 3
                }
                add(
                    HardHit(
                        s.id,
                        s.startMs,
                        s.trackName,
                        p.t,
                        p.g,
                        p.kmh,
                        p.lat,
                        p.lon,
                        overAir,
                        // true when the hit falls in the last third of the session
                        p.t > duration * 2.0 / 3.0,
                    ),
                )
            }
        }
    }.sortedByDescending { it.dateMs }

    /** Hard-hit spots across all given hits (map layer). A "spot" is where you
     *  hit hard in at least [MIN_VISITS] different sessions — never one fluke. */
    fun spots(hits: List<HardHit>): List<HitSpot> {
        val pool = mutableListOf<List<HardHit>>()
        for (h in hits) {
            val hlat = h.lat ?: continue
            val hlon = h.lon ?: continue
            // Each hit joins the first group whose first hit is within SPOT_METRES, so the
            // grouping depends on input order.
            val i = pool.indexOfFirst { metresBetween(it[0].lat!!, it[0].lon!!, hlat, hlon) < SPOT_METRES }
            if (i >= 0) pool[i] = pool[i] + h else pool.add(listOf(h))
        }
        return pool.mapNotNull { hs ->
            val visits = hs.map { it.sessionId }.toSet().size
            if (visits < MIN_VISITS) null else HitSpot(
                hs.map { it.lat!! }.average(),
                hs.map { it.lon!! }.average(),
                hs.size,
                visits,
                hs.maxOf { it.g },
                hs[0].track,
            )
        }.sortedByDescending { it.hits }
    }
}
