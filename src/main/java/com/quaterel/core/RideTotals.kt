/*
 * Aggregates saved sessions into one set of totals and records. compute drops test sessions and
 * adds each remaining session into sums and maxima. It also collects distinct tracks, local start
 * days, Monday-based weeks and months in sets. After the loop, those sets give the counts and
 * streaks. Dates use the system default zone, and "this week" comes from Clock.now(), so results
 * depend on both.
 */
package com.quaterel.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Lifetime/ride totals over the saved library.
 */
data class RideTotals(
    var sessions: Int = 0,
    var laps: Int = 0,
    var seconds: Double = 0.0,
    var distanceM: Double = 0.0,
    var topKmh: Double = 0.0,
    var rideDays: Int = 0,
    var tracks: Int = 0,
    var bestConsistency: Int = 0,
    var dayStreak: Int = 0,
    var weekStreak: Int = 0,
    var currentWeekStreak: Int = 0,
    var maxLapsInRide: Int = 0,
    var longestRideM: Double = 0.0,
    var longestRideSec: Double = 0.0,
    var earlyRides: Int = 0,
    var monthsOfYear: Int = 0,
    var rodeThisWeek: Boolean = false,
    var jumps: Int = 0,
    var longestAir: Double = 0.0,
    var maxLean: Double = 0.0,
    var longestWheelie: Double = 0.0,
    var starredRides: Int = 0,
) {
    val hours: Double get() = seconds / 3600.0

    companion object {
        /** Everything computed from the whole saved library, skipping test sessions. */
        fun compute(all: List<Session>): RideTotals {
            val t = RideTotals()
            // Test sessions are excluded from every total, including sessions itself.
            val base = all.filterNot { it.test }
            t.sessions = base.size

            val tracks = HashSet<String>()
            val days = HashSet<LocalDate>()
            val weeks = HashSet<LocalDate>()
            val months = HashSet<Int>()

            for (s in base) {
                t.laps += s.laps.size
                t.seconds += s.movingSeconds
                t.distanceM += s.distanceM
                t.topKmh = maxOf(t.topKmh, s.maxKmh)
                s.trackName?.let { tracks.add(it) }
                val clean = s.countedLaps.map { it.seconds }
                // Consistency is scored only with at least five counted laps; a null score leaves
                // the best unchanged.
                if (clean.size >= 5) consistencyScore(cleanLaps(clean))?.let { t.bestConsistency = maxOf(t.bestConsistency, it) }
                val local = Instant.ofEpochMilli(s.startMs).atZone(ZONE)
                val day = local.toLocalDate()
                days.add(day)
                // Each day maps to its Monday, so two rides in one week add a single entry and
                // week streaks can step by 7 days.
                weeks.add(weekStart(day))
                // Sessions where isRide is true contribute 0 here, so this record reflects only
                // the other sessions' counted laps.
                t.maxLapsInRide = maxOf(t.maxLapsInRide, if (s.isRide) 0 else clean.size)
                t.longestRideM = maxOf(t.longestRideM, s.distanceM)
                t.longestRideSec = maxOf(t.longestRideSec, s.movingSeconds)
                // Counts sessions starting from 00:00 to 06:59 local time.
                if (local.hour < 7) t.earlyRides++
                months.add(local.monthValue)
                t.jumps += s.jumps
                t.longestAir = maxOf(t.longestAir, s.longestAirSec)
                t.maxLean = maxOf(t.maxLean, s.maxLeanLeft, s.maxLeanRight)
                t.longestWheelie = maxOf(t.longestWheelie, s.longestWheelieSec)
                if (s.starred) t.starredRides++
            }

            t.monthsOfYear = months.size
            t.tracks = tracks.size
            t.rideDays = days.size
            // Example: days 3, 4, 5 and 7 of a month give runs 1, 2, 3, 1, so the streak is 3.
            t.dayStreak = longestRun(days.toList(), 1)
            t.weekStreak = longestRun(weeks.toList(), 7)
            val thisWeek = weekStart(today())
            t.rodeThisWeek = thisWeek in weeks
            // Count back from this week, or from last week if this week has no ride yet.
            var cursor = if (thisWeek in weeks) thisWeek else thisWeek.minusWeeks(1)
            var cur = 0
            while (cursor in weeks) { cur++; cursor = cursor.minusWeeks(1) }
            t.currentWeekStreak = cur
            return t
        }

        /**
         * Read on each access, so a change to the system zone affects later calls.
         */
        private val ZONE: ZoneId get() = ZoneId.systemDefault()
        fun weekStart(d: LocalDate): LocalDate =
            d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        fun today(): LocalDate = Instant.ofEpochMilli(Clock.now()).atZone(ZONE).toLocalDate()
        fun longestRun(days: List<LocalDate>, stepDays: Long): Int {
            var best = 0; var run = 0; var prev: LocalDate? = null
            for (d in days.sorted()) {
                // The input comes from sets, so no date repeats; a gap or the first date restarts
                // the run at 1.
                run = if (prev != null && prev.plusDays(stepDays) == d) run + 1 else 1
                best = maxOf(best, run); prev = d
            }
            return best
        }
    }
}
