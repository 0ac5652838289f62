/*
 * Coach turns one finished session plus the rider's session history into a list of CoachTip
 * objects by running eleven independent rule checks in a fixed order. Each check reads a different
 * part of the session (lap times, past bests on the same track, sectors, per-section path times,
 * jumps, hard hits, weather, recent ride dates) and appends a tip when a threshold is crossed.
 * tips() keeps only the first nine tips, so the check order decides which tips survive.
 * weakestSection and lapRides are also called directly, and no state is kept between calls.
 */
package com.quaterel.core

import java.util.Calendar
import kotlin.math.abs

/**
 * Post-ride analysis: looks at the ride you just did, and the history around it,
 * and writes a short list of beginner-friendly tips. No AI; plain rules.
 */
object Coach {
    /** Real (non-test) lap rides with at least 3 counted laps, newest first. */
    fun lapRides(all: List<Session>): List<Session> =
        all.filter { !it.test && !it.isRide && it.countedLaps.size >= 3 }.sortedByDescending { it.startMs }

    /**
     * String.format uses the default locale, so the decimal separator may be a comma; this is used
     * for spreads, percentages and g values.
     */
    private fun f1(v: Double): String = String.format("%.1f", v)

    /**
     * Used for gaps in seconds, for example 0.234 becomes "0.23".
     */
    private fun f2(v: Double): String = String.format("%.2f", v)

    /**
     * Checks run in order one to eleven, and the final take(9) cuts from the end, so the weather
     * and rest-day tips are the first to be lost when many checks fire.
     */
    fun tips(s: Session, all: List<Session>): List<CoachTip> {
        val out = mutableListOf<CoachTip>()
        // best comes from these raw counted times, while the consistency and fade checks use the
        // cleanLaps result instead.
        val times = s.countedLaps.map { it.seconds }
        val cleaned = cleanLaps(times)
        // With no counted laps the result is empty, and no other check runs, including landings
        // and weather.
        val best = times.minOrNull() ?: return out
        // Sessions with a null track never match, and the list is sorted oldest first so that
        // takeLast(3) below returns the three most recent earlier sessions.
        val past = all.filter { !it.test && !it.isRide && it.trackName != null && it.trackName == s.trackName && it.startMs < s.startMs && it.countedLaps.isNotEmpty() }
            .sortedBy { it.startMs }
        // This is null when no earlier session reports a bestLap, and in that case the pace and
        // trend tips are skipped.
        val pastBest = past.mapNotNull { it.bestLap }.minOrNull()

        // 1 Pace versus your best on this track.
        if (pastBest != null) {
            // A negative d means today was faster. For example, a best of 61.20 against a past
            // best of 61.40 gives d = -0.20, which produces "New best" by 0.20 s.
            val d = best - pastBest
            when {
                // The when takes the first match. A d from -0.05 to 0.30 gives "on pace". A d
                // above 0.30 with fewer than two past sessions gives no tip at all.
                d < -0.05 -> out.add(CoachTip(TipKind.GOOD, "trophy.fill", "New best on this track",
                    "${fmtLap(best)} beats your old best of ${fmtLap(pastBest)} by ${f2(-d)} s."))
                d > 0.30 && past.size >= 2 -> out.add(CoachTip(TipKind.IDEA, "arrow.down.right", "Off your best pace",
                    "Your best here is ${fmtLap(pastBest)}. Today's best was ${f2(d)} s slower. Conditions, tiredness or a different line can all do that."))
                abs(d) <= 0.30 -> out.add(CoachTip(TipKind.GOOD, "equal.circle.fill", "Right on your pace",
                    "Today's best lap was within ${f2(abs(d))} s of your best on this track."))
            }
            // Four rides trending faster.
            val series = past.takeLast(3).mapNotNull { r -> r.bestLap } + best
            // Past sessions with a null bestLap shrink the series below four, which blocks the
            // tip. Equal neighbours are allowed: 62.0, 61.8, 61.8, 61.5 passes because 62.0 >
            // 61.5.
            if (series.size == 4 && series.zipWithNext().all { (a, b) -> b <= a } && series[0] > series[3]) {
                out.add(CoachTip(TipKind.GOOD, "chart.line.downtrend.xyaxis", "Quicker every ride",
                    "Your best lap has dropped on each of your last ${series.size} rides here, from ${fmtLap(series[0])} to ${fmtLap(series[3])}."))
            }
        }

        // 2 Consistency for this session.
        if (cleaned.size >= 5) {
            // When consistencyScore returns null, no consistency tip is added.
            val c = consistencyScore(cleaned)
            val fast = cleaned.minOrNull(); val slow = cleaned.maxOrNull()
            if (c != null && fast != null && slow != null) {
                // For example, a fastest lap of 60.4 and a slowest of 62.1 give the spread "1.7".
                val spread = f1(slow - fast)
                when {
                    // Scores of 92 or more count as steady, scores below 75 as erratic, and
                    // everything in between as room to improve.
                    c >= 92 -> out.add(CoachTip(TipKind.GOOD, "metronome.fill", "Very steady",
                        "Your laps stayed within $spread s of each other (consistency $c out of 100). That's the hard part. Now chip away at the best lap."))
                    c < 75 -> out.add(CoachTip(TipKind.WATCH, "waveform.path", "Laps are all over the place",
                        "Your fastest clean lap was ${fmtLap(fast)} and your slowest ${fmtLap(slow)}, $spread s apart. Pick one line through each corner and ride it every lap before chasing speed."))
                    else -> out.add(CoachTip(TipKind.IDEA, "scope", "Room to tighten up",
                        "Consistency was $c out of 100, with $spread s between your fastest and slowest lap. The same braking spot and the same line every lap is what gets it above 90."))
                }
            }
        }

        // 3 Did you fade late?
        if (cleaned.size >= 8) {
            // Integer division: 10 clean laps give k = 3, which compares laps 1–3 with laps 8–10.
            // The minimum of 8 laps guarantees that k is at least 2.
            val k = (cleaned.size / 3)
            val firstAvg = cleaned.take(k).sum() / k
            val lastAvg = cleaned.takeLast(k).sum() / k
            // For example, a first average of 60.0 and a last average of 62.0 give 3.33%, which
            // produces the fade tip. Values between -1 and 3 give no tip.
            val slipPct = 100 * ((lastAvg - firstAvg) / firstAvg)
            if (slipPct >= 3.0) out.add(CoachTip(TipKind.WATCH, "battery.25percent", "You fade late in the ride",
                "Your last $k laps averaged ${f1(slipPct)}% slower than your first $k. Tiredness, arm pump and heat do that. A short break halfway, some water and a snack can hold your pace."))
            else if (slipPct <= -1.0) out.add(CoachTip(TipKind.GOOD, "bolt.fill", "You got quicker as you went",
                "Your last $k laps were ${f1(-slipPct)}% faster than your first $k. A slightly longer warm-up would get you to pace sooner."))
        }

        // 4 Theoretical best lap versus actual best.
        val ideal = idealLap(s.countedSectors)
        if (ideal != null && best - ideal >= 0.4) out.add(CoachTip(TipKind.IDEA, "sparkles", "Time left on the table",
            "Your best sectors from different laps add up to ${fmtLap(ideal)}, which is ${f2(best - ideal)} s quicker than your best lap of ${fmtLap(best)}. The speed is there. Do it all in one lap."))

        // 5 Biggest time loss on track (section of the lap versus your best pass through it).
        val weak = weakestSection(s)
        if (weak != null) {
            // The section index is turned into its midpoint percentage. Index 5 gives (5.5/24)*100
            // = 22.9, shown as 22%, and is reported to the rider as section 6.
            val pct = ((weak.first + 0.5) / 24 * 100).toInt()
            out.add(CoachTip(TipKind.IDEA, "location.north.line.fill", "One part of the lap costs you most",
                "About $pct% of the way round (section ${weak.first + 1} of 24) you lose ${f2(weak.second)} s on average compared with your best pass through it. Look at your line, your braking point and where you get back on the gas."))
        }

        // 6 Warm-up laps.
        val wl = warmupLapCount(s.laps.map { it.seconds })
        // The warm-up count uses every lap in s.laps, not only the counted laps.
        if (wl >= 2) out.add(CoachTip(TipKind.IDEA, "thermometer.medium", "Slow start",
            "Your first $wl laps were warm-up laps, clearly slower than the rest. Easing in is fine. A couple of easy laps before you push gets you up to speed sooner."))

        // 7 Flagged laps.
        val flagged = s.laps.count { it.flagged }
        // Singular or plural wording is chosen from flagged == 1 in the title and in each phrase
        // of the detail.
        if (flagged > 0) out.add(CoachTip(TipKind.WATCH, "exclamationmark.triangle.fill", "$flagged lap${if (flagged == 1) "" else "s"} looked short",
            "QuateRel thinks part of the track was skipped on ${if (flagged == 1) "that lap" else "those laps"}, so ${if (flagged == 1) "it was" else "they were"} left out of your best lap. If the layout changed, you can count ${if (flagged == 1) "it" else "them"} again from the ride's lap list."))

        // 8 Hard landings.
        val hard = s.jumpList.filter { it.landingG >= 4.5 }
        // maxOf is only reached when hard is non-empty, so it always has a value to return.
        if (hard.isNotEmpty()) out.add(CoachTip(TipKind.WATCH, "arrow.down.to.line", "${hard.size} hard landing${if (hard.size == 1) "" else "s"}",
            "The worst was ${f1(hard.maxOf { it.landingG })} g. If it keeps happening, check your suspension setup and try landing a touch rear wheel first with some throttle on."))

        // 9 Other rough ground: hard hits away from jumps.
        val hits = HardHitFinder.find(listOf(s), 4.0).filter { !it.nearJump }
        // Only this session is scanned, with a 4.0 g threshold. Hits marked nearJump are excluded,
        // and at least two remaining hits are needed for the tip.
        if (hits.size >= 2) out.add(CoachTip(TipKind.WATCH, "waveform.path.ecg", "Rough ground",
            "${hits.size} hard hits of 4 g or more, away from jumps. The Fall-risk review shows where on the track they happened."))

        // 10 Hot day.
        s.weather?.let { w ->
            if (w.tempC >= 30.0) out.add(CoachTip(TipKind.IDEA, "sun.max.fill", "Hot day",
                "It was ${w.tempC.toInt()} degrees. Heat drains you quicker, so expect slower laps late in the ride, and drink more than you think you need."))
        }

        // 11 Rest days this week.
        run {
            // The Calendar uses the default time zone, so dayStart is local midnight on the day of
            // the ride.
            val cal = Calendar.getInstance().apply { timeInMillis = s.startMs; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            val dayStart = cal.timeInMillis
            // dayStart minus six days spans the ride day plus the six days before it, matching "7
            // days" in the tip text.
            val weekAgo = dayStart - 6 * 24L * 3600 * 1000
            // Unlike the other filters, this one keeps isRide sessions and drops only test
            // sessions. Offsets run from -6 to 0, and toSet counts several rides on one day as a
            // single day.
            val ridingDays = all.filter { !it.test && it.startMs in weekAgo..s.startMs }.map { ((it.startMs - dayStart).floorDiv(24L * 3600 * 1000)) }.toSet()
            if (ridingDays.size >= 4) out.add(CoachTip(TipKind.IDEA, "bed.double.fill", "Rest days count",
                "You rode on ${ridingDays.size} of the 7 days up to this ride. Rest days are when you actually get faster."))
        }

        return out.take(9)
    }

    /**
     * The lap section (of 24) where the non-warm-up, non-dropped laps lose the most on
     * average against their best pass, with that loss in seconds; null if too few laps
     * or the loss is under 0.25 s.
     */
    fun weakestSection(s: Session): Pair<Int, Double>? {
        // Warm-up laps are counted over every lap and then removed from the front before any other
        // filtering.
        val warm = warmupLapCount(s.laps.map { it.seconds })
        // Laps for which chunkTimes returns null are skipped. Each remaining pass is indexed by
        // section 0 to 23 below.
        val passes = s.laps.drop(warm).filter { !it.dropped }.mapNotNull { chunkTimes(it.path, 24) }
        if (passes.size < 4) return null
        var bestIdx = 0; var bestLoss = 0.0
        for (part in 0 until 24) {
            val col = passes.map { it[part] }
            // The loss is the average time in the section minus the fastest pass through it. For
            // example, times of 2.0, 2.4 and 2.6 give an average of 2.33 and a loss of 0.33.
            val avg = col.sum() / col.size; val fastest = col.minOrNull() ?: 0.0
            val loss = avg - fastest
            // Because the comparison is strict and bestLoss starts at 0, ties keep the earlier
            // section, and a section with no loss is never picked.
            if (loss > bestLoss) { bestLoss = loss; bestIdx = part }
        }
        // A loss of 0.25 s or more is returned as a pair of the zero-based section index and the
        // loss in seconds.
        return if (bestLoss >= 0.25) bestIdx to bestLoss else null
    }

}
