package com.quaterel.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/** How many weeks in a row the rider has ridden: the current run, the
 *  longest run ever, and whether this week puts the streak at risk.
 *
 *  Derived, not stored: it is recomputed from the sessions each time.
 *
 *  Now and the timezone arrive as inputs. */
data class RideStreak(
    /** Consecutive weeks ending this week (or last week, while this week is
     *  still unridden — an open week isn't a broken streak). */
    val current: Int,
    /** The longest run ever seen in the log. */
    val longest: Int,
    /** True when the streak is alive only because last week was ridden, and
     *  nothing has happened yet this week. */
    val atRisk: Boolean,
) {
    /** The next milestone still ahead, or null when all are passed. */
    val nextMilestone: Int? get() = MILESTONES.firstOrNull { it > current }

    companion object {
        /**
         * Must stay ascending for nextMilestone to find the nearest one ahead.
         */
        val MILESTONES = listOf(2, 4, 8, 12, 26, 52)

        /**
         * Weeks start on Monday in the given zone, so a Sunday ride counts toward the week that
         * began six days earlier.
         */
        private fun weekStart(ms: Long, zone: ZoneId): LocalDate =
            Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

        /** Test sessions don't count. */
        fun from(
            sessions: List<Session>,
            nowMs: Long = Clock.now(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): RideStreak {
            // The set counts several rides in one week once.
            val weeks = sessions.filter { !it.test }
                .map { weekStart(it.startMs, zone) }
                .toSet()
            if (weeks.isEmpty()) return RideStreak(0, 0, atRisk = false)

            val thisWeek = weekStart(nowMs, zone)
            // An open current week doesn't end the streak; count back from the
            // last completed one in that spot so "at risk" still shows.
            val anchor = if (thisWeek in weeks) thisWeek else thisWeek.minusWeeks(1)
            var current = 0
            var cursor = anchor
            while (cursor in weeks) {
                current++
                cursor = cursor.minusWeeks(1)
            }

            var longest = 0
            var run = 0
            var previous: LocalDate? = null
            for (week in weeks.sorted()) {
                // Runs grow only across exactly adjacent weeks. For Mondays the 1st, 8th and 22nd
                // the runs are 1, 2, 1, so longest is 2.
                run = if (previous != null && previous.plusWeeks(1) == week) run + 1 else 1
                longest = maxOf(longest, run)
                previous = week
            }
            // At risk only while a streak exists and this week is still unridden.
            return RideStreak(current, longest, atRisk = current > 0 && thisWeek !in weeks)
        }
    }
}
