/*
 * Holds the badge catalogue and the XP level curve. Each badge entry pairs an id, four strings and
 * a number with a predicate over two inputs. Most predicates read the first input (ride totals
 * such as laps, distance and streaks), some read the second (rider stats such as strikes, level or
 * flags), and the goal badges ignore both and read GoalStore counters instead. visibleAchievements
 * filters the catalogue by Ruig's state. levelFor and xpForLevel map XP to levels and back, and
 * the Ruig and title functions turn a level into display text.
 */
package com.quaterel.core

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

// ===========================================================================
// Achievements
// ===========================================================================

val allAchievements: List<Achievement> = listOf(
    Achievement("firstLap", "First lap", "Finish a lap", "flag.checkered", 50) { t, _ -> t.laps >= 1 },
    Achievement("laps25", "Getting going", "25 laps", "repeat", 100) { t, _ -> t.laps >= 25 },
    Achievement("laps100", "Century", "100 laps", "100.circle", 200) { t, _ -> t.laps >= 100 },
    Achievement("laps500", "Lap machine", "500 laps", "gearshape.2.fill", 400) { t, _ -> t.laps >= 500 },
    Achievement("laps1000", "Thousand club", "1000 laps", "crown.fill", 800) { t, _ -> t.laps >= 1000 },
    Achievement("dist10", "Warmed up", "Ride 10 km", "road.lanes", 50) { t, _ -> t.distanceM >= 10_000 },
    Achievement("dist100", "Long haul", "Ride 100 km", "road.lanes", 150) { t, _ -> t.distanceM >= 100_000 },
    Achievement("dist500", "Road trip", "Ride 500 km", "map.fill", 300) { t, _ -> t.distanceM >= 500_000 },
    Achievement("dist1000", "Across the country", "Ride 1000 km", "globe.asia.australia.fill", 600) { t, _ -> t.distanceM >= 1_000_000 },
    Achievement("hours1", "First hour", "1 hour on the bike", "clock", 50) { t, _ -> t.hours >= 1 },
    Achievement("hours10", "Ten hours", "10 hours on the bike", "clock.fill", 200) { t, _ -> t.hours >= 10 },
    Achievement("hours50", "Fifty hours", "50 hours on the bike", "hourglass", 500) { t, _ -> t.hours >= 50 },
    Achievement("jump1", "Airborne", "Your first jump", "arrow.up.right", 50) { t, _ -> t.jumps >= 1 },
    Achievement("jump100", "Sky high", "100 jumps", "airplane", 250) { t, _ -> t.jumps >= 100 },
    Achievement("air15", "Hang time", "A jump over 1.5 seconds of air", "timer", 150) { t, _ -> t.longestAir >= 1.5 },
    Achievement("top60", "Getting quick", "Top speed 60 km/h", "speedometer", 50) { t, _ -> t.topKmh >= 60 },
    Achievement("top80", "Fast", "Top speed 80 km/h", "speedometer", 100) { t, _ -> t.topKmh >= 80 },
    Achievement("top100", "Triple digits", "Top speed 100 km/h", "bolt.fill", 250) { t, _ -> t.topKmh >= 100 },
    Achievement("rides5", "Regular", "5 rides", "calendar", 75) { t, _ -> t.sessions >= 5 },
    Achievement("rides25", "Dedicated", "25 rides", "calendar.badge.checkmark", 250) { t, _ -> t.sessions >= 25 },
    Achievement("week3", "Three weeks running", "Ride 3 weeks in a row", "flame.fill", 150) { t, _ -> t.weekStreak >= 3 },
    Achievement("week8", "Eight weeks running", "Ride 8 weeks in a row", "flame.fill", 400) { t, _ -> t.weekStreak >= 8 },
    Achievement("day3", "Weekend warrior", "Ride 3 days in a row", "sun.max.fill", 150) { t, _ -> t.dayStreak >= 3 },
    Achievement("tracks3", "Track tourist", "Ride 3 different tracks", "flag.2.crossed.fill", 150) { t, _ -> t.tracks >= 3 },
    Achievement("metronome", "Metronome", "Consistency 95+ over 5 or more laps", "metronome.fill", 300) { t, _ -> t.bestConsistency >= 95 },
    // ---- Badges read from the rider's stats rather than the ride totals. ----
    Achievement("pb25", "Always improving", "25 best laps", "trophy.fill", 200) { _, s -> s.bestLapCount >= 25 },
    Achievement("target10", "On target", "10 laps at or under your target time", "scope", 200) { _, s -> s.targetHits >= 10 },
    Achievement("group25", "Social rider", "25 laps while riding with the group", "person.3.fill", 200) { _, s -> s.groupLaps >= 25 },
    // Ruig's detentions.
    Achievement("ruig", "Detention", "Get told off by Ruig", "exclamationmark.octagon.fill", 100) { _, s -> s.ruigStrikes >= 1 },
    Achievement("ruig5", "Repeat offender", "Get told off by Ruig 5 times", "exclamationmark.octagon.fill", 200) { _, s -> s.ruigStrikes >= 5 },
    Achievement("secret", "Nosy", "Find the secret menu", "eye.fill", 100) { _, s -> s.secretFound },
    // -- Lifetime ride bests. --
    Achievement("early", "Early bird", "Start a ride before 7am", "sunrise.fill", 100) { t, _ -> t.earlyRides >= 1 },
    Achievement("bigday", "Big day", "20 laps in one ride", "flag.checkered.2.crossed", 150) { t, _ -> t.maxLapsInRide >= 20 },
    Achievement("marathon", "Marathon", "One ride of 2 hours or more", "figure.run", 200) { t, _ -> t.longestRideSec >= 7200 },
    Achievement("longride", "Long ride", "50 km in one ride", "figure.outdoor.cycle", 200) { t, _ -> t.longestRideM >= 50_000 },
    // -- Skill tricks. --
    Achievement("lean45", "Knee down", "Lean 45 degrees or more", "angle", 150) { t, _ -> t.maxLean >= 45 },
    Achievement("wheelie3", "Wheelie king", "Hold a wheelie for 3 seconds", "figure.stand", 150) { t, _ -> t.longestWheelie >= 3 },
    // -- Season variety — not consecutive, just different. --
    Achievement("months6", "All seasons", "Ride in 6 different months of the year", "leaf.fill", 250) { t, _ -> t.monthsOfYear >= 6 },
    // -- Longer streaks. --
    Achievement("week12", "Twelve weeks running", "Ride 12 weeks in a row", "flame.circle.fill", 700) { t, _ -> t.weekStreak >= 12 },
    // -- Speed + jumps, past the existing ceilings. --
    Achievement("top120", "Warp speed", "Top speed 120 km/h", "bolt.horizontal.fill", 400) { t, _ -> t.topKmh >= 120 },
    Achievement("air2", "Moon shot", "A jump over 2 seconds of air", "moon.stars.fill", 250) { t, _ -> t.longestAir >= 2 },
    // -- Variety + ride-count collectors. --
    Achievement("tracks6", "Track collector", "Ride 6 different tracks", "map.circle.fill", 250) { t, _ -> t.tracks >= 6 },
    Achievement("rides100", "Hundred rides", "100 rides", "calendar.circle.fill", 600) { t, _ -> t.sessions >= 100 },
    Achievement("fav3", "Favourites", "Star 3 rides in your history", "star.fill", 50) { t, _ -> t.starredRides >= 3 },
    // -- Level + the coaching tips. --
    Achievement("coach", "Coachable", "Read your coaching tips", "figure.mind.and.body", 50) { _, s -> s.coachOpened },
    Achievement("legend8", "Legend", "Reach level 8", "star.circle.fill", 500) { _, s -> s.level >= 8 },
    // ---- Weekly goals, counted by GoalStore. ----
    Achievement("goal1", "On target", "Hit a weekly goal", "target", 75) { _, _ -> GoalStore.totalWins >= 1 },
    Achievement("goal10", "Goal getter", "Hit 10 weekly goals", "scope", 250) { _, _ -> GoalStore.totalWins >= 10 },
    Achievement("goalPerfect", "Clean sweep", "Hit every goal in a week (with two or more goals)", "checkmark.seal.fill", 150) { _, _ -> GoalStore.perfectWeeks >= 1 },
)

/// The badge ids added in 8.3.
val badgesNewIn83: Set<String> = setOf(
    "early", "bigday", "marathon",
    "longride", "lean45", "wheelie3", "months6", "week12",
    "top120", "air2", "tracks6", "rides100", "fav3",
    "coach", "legend8",
)

/**
 * Being a getter, the list is rebuilt from allAchievements on every read, so it follows changes to
 * Ruig.enabled and RiderStats.ruigStrikes without any refresh call, and it keeps the catalogue's
 * order.
 */
val visibleAchievements: List<Achievement>
    get() {
        // Ruig's badges stay out of the list until Ruig is enabled or has given a strike.
        val ruigVisible = Ruig.enabled || RiderStats.ruigStrikes > 0
        // The prefix test hides every id that begins with "ruig", which in the catalogue means
        // "ruig" and "ruig5". When ruigVisible is true nothing is removed. Any new id sharing that
        // prefix would be hidden along with them.
        return allAchievements.filter { ruigVisible || !it.id.startsWith("ruig") }
    }

// ===========================================================================
// Levels
// ===========================================================================

fun levelFor(xp: Int): Int = sqrt(max(xp, 0) / 150.0).toInt() + 1

/**
 * Inverse of levelFor, which floors sqrt(xp / 150) and adds one, clamping negative XP to 0 so that
 * it yields level 1. xpForLevel(n) is the XP at which level n begins: level 3 starts at 150 * 2 *
 * 2 = 600, and levelFor(600) = sqrt(4) + 1 = 3, while levelFor(599) = 2. Level 4 starts at 1350,
 * so the XP needed grows with the square of the level.
 */
fun xpForLevel(level: Int): Int = 150 * (level - 1) * (level - 1)

/// Ruig's comment on the rider's level.
fun ruigLevelComment(level: Int): String = when {
    // Branches are tested in order, so any level below 2, including 0 or negatives, gets this
    // line, and levels 10 and above fall through to the final branch with the number spliced in.
    level < 2 -> "Ruig has not noticed you yet."
    level == 2 -> "Level 2. Ruig has noticed you exist."
    level == 3 -> "Level 3. Still slower than Ruig's nan."
    level == 4 -> "Level 4. Ruig will allow a small nod."
    level == 5 -> "Level 5. Racer. Ruig is mildly alarmed."
    level == 6 -> "Level 6. Ruig checked your helmet. It was fine. He was annoyed."
    level == 7 -> "Level 7. Pro. Ruig has stopped laughing."
    level == 8 -> "Level 8. Legend. Ruig wrote it in the book."
    level == 9 -> "Level 9. Ruig is telling people he taught you."
    else -> "Level $level. Ruig bows. Once. Do not tell anyone."
}

/**
 * Progress is tested before level, so level only picks the message when progress is under 0.2; for
 * example, level 1 at 0.5 gets the halfway line. A NaN progress fails every comparison and also
 * falls through to the level branches.
 */
fun ruigProgressComment(level: Int, progress: Double): String = when {
    // The thresholds overlap, so the highest one must come first; if 0.5 were checked first, a
    // progress of 0.9 would get the halfway line.
    progress >= 0.85 -> "Ruig: \"Nearly there. Do not crash now.\""
    progress >= 0.5 -> "Ruig: \"Halfway to the next level. Adequate.\""
    progress >= 0.2 -> "Ruig: \"Keep going. I am watching.\""
    // Only reached with progress below 0.2: level 1 or lower gets the opening prompt, and any
    // higher level gets the "new level" line.
    level <= 1 -> "Ruig: \"Ride. Then we talk.\""
    else -> "Ruig: \"New level, same rules.\""
}

/**
 * Uses the same brackets as ruigLevelComment: below 2 is the lowest title and 10 or more the last.
 * Level 8's title lines up with the legend8 badge, whose predicate tests level >= 8.
 */
fun levelTitle(level: Int): String = when {
    // Semicolons let several branches share a line; the conditions are still evaluated top to
    // bottom.
    level < 2 -> "Newbie"; level == 2 -> "Rookie"; level == 3 -> "Trail kid"; level == 4 -> "Clubman"; level == 5 -> "Racer"
    level == 6 -> "Expert"; level == 7 -> "Pro"; level == 8 -> "Legend"; level == 9 -> "Champion"; else -> "Dirt royalty"
}

/// Whole numbers without a decimal point, anything else to one decimal place.
internal fun num(v: Double): String =
    if (v == floor(v)) v.toLong().toString() else String.format("%.1f", v)
