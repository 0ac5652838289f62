package com.quaterel.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** A year in numbers — pure, all derived from the session list. */
class YearSummary {
    var year = 0
    var rides = 0
    var rideDays = 0
    var laps = 0
    var jumps = 0
    var distanceM = 0.0
    var seconds = 0.0
    var topKmh = 0.0
    var longestAir = 0.0
    val ridesByMonth = IntArray(12) // rides per month, 0-based
    var bestDayStreak = 0           // longest run of CONSECUTIVE riding days, this year
    var prevDistanceM = 0.0         // distance in the previous calendar year — for year-over-year
    var tracks = listOf<YearTrack>()

    /** Busiest month index (0..11) — null if no rides. */
    val busiestMonth: Int?
        get() {
            val max = ridesByMonth.maxOrNull() ?: 0
            // Ties go to the earliest month.
            return if (max <= 0) null else ridesByMonth.indexOfFirst { it == max }
        }

    companion object {
        /** Summarizes one year. Test rides stay out of yearly totals. */
        fun make(year: Int, all: List<Session>): YearSummary {
            val zone = ZoneId.systemDefault() // a New-Year's-Eve ride belongs to this calendar year
            val s = YearSummary().apply { this.year = year }
            val rideDaySet = HashSet<LocalDate>()
            val lapsByTrack = LinkedHashMap<String, Int>()
            val bestByTrack = HashMap<String, Double>()
            for (ses in all) {
                // Test rides are left out of both this year's totals and the previous-year
                // distance.
                if (ses.test) continue
                val day = Instant.ofEpochMilli(ses.startMs).atZone(zone).toLocalDate()
                // This runs before the year filter, so last year's sessions add only to
                // prevDistanceM.
                if (day.year == year - 1) s.prevDistanceM += ses.distanceM
                if (day.year != year) continue
                s.rides += 1
                s.laps += ses.laps.size
                s.jumps += ses.jumps
                s.distanceM += ses.distanceM
                // Moving time is preferred. Full duration is used only when moving time is zero.
                s.seconds += if (ses.movingSeconds > 0) ses.movingSeconds else ses.durationSeconds
                s.topKmh = maxOf(s.topKmh, ses.maxKmh)
                s.longestAir = maxOf(s.longestAir, ses.longestAirSec)
                // It is a set, so two rides on one day count as one ride day and once in the
                // streak.
                rideDaySet.add(day)
                s.ridesByMonth[day.monthValue - 1] += 1 // 1..12 → 0-based
                val track = ses.trackName
                // Per-track stats count only named-track sessions that aren't rides.
                if (track != null && !ses.isRide) {
                    lapsByTrack[track] = (lapsByTrack[track] ?: 0) + ses.laps.size
                    // The first best lap seeds the value. After that the lowest time wins.
                    ses.bestLap?.let { bestByTrack[track] = minOf(bestByTrack[track] ?: it, it) }
                }
            }
            s.rideDays = rideDaySet.size
            s.bestDayStreak = RideTotals.longestRun(rideDaySet.toList(), 1L)
            // The sort is stable, so tracks with equal laps keep their first-ridden order.
            s.tracks = lapsByTrack.map { (name, laps) -> YearTrack(name, laps, bestByTrack[name]) }
                .sortedByDescending { it.laps }
            return s
        }
    }
}
