package com.quaterel.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters

/** ISO-week ids, my best air this week, and days left in the week. */
object AirWeek {
    fun id(ms: Long = Clock.now()): Int {
        val d = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
        // Week-based year times 100 plus week, so ids sort in time order and late-December days
        // can fall in the next year's week.
        return d.get(IsoFields.WEEK_BASED_YEAR) * 100 + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
    }

    /** Biggest single air from this week's jumps, in hundredths of a second. */
    val myBestCs: Int
        get() {
            val wk = id()
            // Seconds times 100, rounded; 1.234 s gives 123, and no jumps gives 0.
            return Math.round((JumpLogStore.entries.filter { id(it.dateMs) == wk }.maxOfOrNull { it.airSec } ?: 0.0)
                .times(100)).toInt()
        }

    val daysLeft: Int
        get() {
            val today = LocalDate.now()
            // next() is strictly after today: Monday gives 7, Sunday gives 1.
            return (today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)).toEpochDay() - today.toEpochDay()).toInt()
        }
}
