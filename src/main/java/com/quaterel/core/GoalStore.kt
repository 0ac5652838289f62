/*
 * Keeps the rider's weekly goals in the key-value store as JSON and caches the parsed list in
 * memory. Each goal is measured against the non-test sessions that started in the current week.
 * rows() pairs every goal with its progress for display. check() records goals newly met under a
 * per-week key, marks perfect weeks, and announces each new win as an achievement. Every edit goes
 * through the goals setter, which updates the cache, rewrites the store and calls Bus.changed();
 * add and setTarget then call RiderStats.evaluate().
 */
package com.quaterel.core

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.round as rint

/**
 * Weekly goals. Sessions you mark as a test session
 * never count toward any of them.
 */
object GoalStore {
    private const val KEY = "goalsV1"
    private const val WINS_KEY = "goalWinsV1"
    private const val PERFECT_KEY = "goalPerfectV1"
    /** XP for one weekly goal met. */
    const val WIN_XP = 40

    /**
     * Null until the first read or write; after that the getter returns this list and never reads
     * the store again.
     */
    private var cached: MutableList<WeeklyGoal>? = null

    var goals: List<WeeklyGoal>
        get() {
            cached?.let { return it }
            val str = Db.store.getString(KEY) ?: "[]"
            // Unparseable or non-array JSON falls back to an empty list, so a corrupt value shows
            // no goals instead of failing.
            val raw = (Json.parseOrNull(str) as? List<*>) ?: emptyList<Any>()
            val loaded = raw.mapNotNull { item ->
                val d = item as? Map<*, *> ?: return@mapNotNull null
                // Entries whose kind name matches no enum constant, or whose id isn't a string,
                // are dropped without notice.
                val kind = GoalKind.values().firstOrNull { it.name == d["kind"] } ?: return@mapNotNull null
                val id = d["id"] as? String ?: return@mapNotNull null
                // A missing target defaults to the kind's default
                // instead of dropping the goal.
                WeeklyGoal(id, kind, (d["target"] as? Number)?.toDouble() ?: kind.defaultTarget)
            }.toMutableList()
            cached = loaded
            return loaded
        }
        set(v) {
            // Copying keeps later changes to the caller's list out of the cache.
            val copy = v.toMutableList()
            cached = copy
            val ser = copy.map { jsonOf("id" to it.id, "kind" to it.kind.name, "target" to it.target) }
            Db.store.putString(KEY, Json.write(ser))
            Bus.changed()
        }

    // --- week math ---

    fun weekStartDate(): LocalDate = RideTotals.weekStart(RideTotals.today())

    /**
     * Zero-padding gives every key exactly eight digits, one per week start date.
     */
    fun weekKey(start: LocalDate): String =
        "%04d%02d%02d".format(start.year, start.monthValue, start.dayOfMonth)

    fun daysLeftText(): String {
        val end = weekStartDate().plusDays(7)
        // Counts days from today to the day after the week's last day. On the week's first day
        // this gives 7, shown as "7 days left". On its last day it gives 1, shown as "Last day".
        val diff = ChronoUnit.DAYS.between(RideTotals.today(), end).toInt()
        return if (diff <= 1) "Last day" else "$diff days left"
    }

    private val zone: ZoneId get() = ZoneId.systemDefault()

    fun sessionsInWeek(start: LocalDate, all: List<Session>): List<Session> {
        // The week runs from midnight to midnight in the device's current zone and is half-open,
        // so a session starting exactly at the next midnight falls in the next week.
        val s = start.atStartOfDay(zone).toInstant().toEpochMilli()
        val e = start.plusDays(7).atStartOfDay(zone).toInstant().toEpochMilli()
        return all.filter { !it.test && it.startMs >= s && it.startMs < e }
    }

    // --- targets ---

    fun title(g: WeeklyGoal): String = when (g.kind) {
        GoalKind.RIDES -> if (g.target <= 1) "Ride once" else "Ride ${g.target.toInt()} times"
        GoalKind.HOURS -> "Ride for ${num(g.target)} ${if (g.target == 1.0) "hour" else "hours"}"
        // Targets are kept in kilometres and converted with RangeUnits.displayed only for the
        // text, then rounded.
        GoalKind.DISTANCE -> "Ride ${fmtNum(rint(RangeUnits.displayed(g.target)))} ${RangeUnits.label}"
        GoalKind.LAPS -> "Do ${g.target.toInt()} laps"
        GoalKind.LAP_TIME -> "Lap under ${fmtLap(g.target)}"
    }

    fun progress(g: WeeklyGoal, list: List<Session>): GoalProgress = when (g.kind) {
        GoalKind.RIDES -> {
            val n = list.size.toDouble()
            // The divisor has a floor so a zero target can't divide by zero, but met still
            // compares against the raw target. For example, a target of 3 with 2 rides gives 0.667
            // and "2 of 3".
            val t = max(g.target, 1.0)
            GoalProgress(minOf(1.0, n / t), n >= g.target, "${n.toInt()} of ${g.target.toInt()}")
        }
        GoalKind.HOURS -> {
            // Moving time is summed in seconds, and the text is rounded to one decimal; 5400 s
            // reads "1.5 of 2 h".
            val h = list.sumOf { it.movingSeconds } / 3600.0
            val t = max(g.target, 0.1)
            GoalProgress(minOf(1.0, h / t), h >= g.target, "${num(Math.round(h * 10) / 10.0)} of ${num(g.target)} h")
        }
        GoalKind.DISTANCE -> {
            // Session distances are in metres, and dividing by 1000 matches the kilometre target.
            val km = list.sumOf { it.distanceM } / 1000.0
            val t = max(g.target, 1.0)
            GoalProgress(
                minOf(1.0, km / t), km >= g.target,
                "${fmtNum(rint(RangeUnits.displayed(km)))} of ${fmtNum(rint(RangeUnits.displayed(g.target)))} ${RangeUnits.label}",
            )
        }
        GoalKind.LAPS -> {
            val n = list.sumOf { it.countedLaps.size }.toDouble()
            val t = max(g.target, 1.0)
            GoalProgress(minOf(1.0, n / t), n >= g.target, "${n.toInt()} of ${g.target.toInt()}")
        }
        GoalKind.LAP_TIME -> {
            // Lower is better here, so the ratio is inverted. A 70 s target with an 80 s best
            // gives 0.875, and the goal is met once the best lap is at or under the target.
            val best = list.mapNotNull { it.bestLap }.minOrNull()
            if (best == null) GoalProgress(0.0, false, "no lap yet")
            else GoalProgress(minOf(1.0, g.target / max(best, 1.0)), best <= g.target, "best ${fmtLap(best)}")
        }
    }

    fun rows(): List<GoalRow> {
        // One filtered session list serves the progress of every goal.
        val list = sessionsInWeek(weekStartDate(), SessionStore.list())
        return goals.map { GoalRow(it, progress(it, list)) }
    }

    // --- edit goals ---

    fun add(kind: GoalKind) {
        // Only one goal is allowed per kind, so the count can't exceed the number of kinds.
        if (goals.size >= GoalKind.values().size) return
        if (goals.any { it.kind == kind }) return
        var target = kind.defaultTarget
        // Start a lap-time goal from the rider's best lap, rounded up to the half second.
        if (kind == GoalKind.LAP_TIME) {
            // A best lap of 71.2 s gives ceil(142.4)/2 = 71.5 s, and the result never goes below
            // 15 s.
            SessionStore.list().filter { !it.test }.mapNotNull { it.bestLap }.minOrNull()
                ?.let { target = max(15.0, kotlin.math.ceil(it * 2) / 2) }
        }
        // Wins are recorded against this generated id, not the kind.
        goals = goals + WeeklyGoal(RelayCrypto.makeCode(8), kind, target)
        RiderStats.evaluate()
    }

    fun setTarget(id: String, target: Double) {
        // An unknown id leaves the goals unchanged but still rewrites the store.
        goals = goals.map { if (it.id == id) it.copy(target = target) else it }
        RiderStats.evaluate()
    }

    /**
     * Wins already recorded for a removed goal stay in the history and in totalWins.
     */
    fun remove(id: String) { goals = goals.filter { it.id != id } }

    // --- wins ---

    private fun loadWins(): MutableMap<String, MutableList<String>> {
        val str = Db.store.getString(WINS_KEY) ?: "{}"
        // Non-object JSON yields an empty map. Entries with non-string keys or non-array values
        // are skipped, and non-string items inside arrays are dropped.
        val d = Json.parseOrNull(str) as? Map<*, *> ?: return hashMapOf()
        val out = hashMapOf<String, MutableList<String>>()
        for ((k, v) in d) {
            val key = k as? String ?: continue
            val arr = v as? List<*> ?: continue
            out[key] = arr.filterIsInstance<String>().toMutableList()
        }
        return out
    }

    private fun loadPerfect(): MutableSet<String> {
        val str = Db.store.getString(PERFECT_KEY) ?: "[]"
        val arr = Json.parseOrNull(str) as? List<*> ?: return hashSetOf()
        return arr.filterIsInstance<String>().toMutableSet()
    }

    /** Total goals ever met. */
    val totalWins: Int get() = loadWins().values.sumOf { it.size }

    /** Weeks where every set goal was met, and at least two were set. */
    val perfectWeeks: Int get() = loadPerfect().size

    /** Records goals met this week and announces the newly met ones. */
    fun check() {
        // The goal list is read once so every step below sees the same goals.
        val activeGoals = goals
        if (activeGoals.isEmpty()) return
        val start = weekStartDate()
        val key = weekKey(start)
        val list = sessionsInWeek(start, SessionStore.list())
        val wins = loadWins()
        // Goals already recorded for this week are skipped, so each goal is announced at most once
        // per week however often check runs.
        val met = wins[key]?.toMutableList() ?: mutableListOf()
        val newHits = mutableListOf<WeeklyGoal>()
        for (g in activeGoals) {
            if (met.contains(g.id)) continue
            if (progress(g, list).met) {
                met.add(g.id)
                newHits.add(g)
            }
        }
        // Nothing is written without a new hit, so the perfect-week status is evaluated only when
        // a goal has just been met.
        if (newHits.isEmpty()) return
        wins[key] = met
        val perfect = loadPerfect()
        // A set holds the perfect weeks, so the same week key can't count twice.
        if (activeGoals.size >= 2 && activeGoals.all { met.contains(it.id) }) perfect.add(key)
        Db.store.putString(WINS_KEY, Json.write(wins))
        Db.store.putString(PERFECT_KEY, Json.write(perfect.toList()))
        for (g in newHits) {
            // Each announcement carries WIN_XP and an id built from the goal id.
            RiderStats.announce(
                Achievement(
                    "goalwin-${g.id}", title(g),
                    "Weekly goal done", "target", WIN_XP,
                ) { _, _ -> true },
            )
        }
    }

    fun resetWins() {
        // Clears the win history and perfect weeks only; the goals and their cache stay.
        Db.store.putString(WINS_KEY, "{}")
        Db.store.putString(PERFECT_KEY, "[]")
    }
}
