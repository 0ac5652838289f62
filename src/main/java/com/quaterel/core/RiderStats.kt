package com.quaterel.core

object RiderStats {
    /// Unlocked badges: id → the time first earned.
    private var unlocked: MutableMap<String, Long> = loadUnlocked()

    val unlockedMap: Map<String, Long> get() = unlocked

    private fun loadUnlocked(): MutableMap<String, Long> {
        // A missing key, unparsable JSON or a non-object gives an empty map. Entries with
        // non-string keys or non-numeric values are skipped.
        val obj = Json.parseOrNull(Db.store.getString("achUnlockedV1") ?: "{}") as? Map<*, *> ?: return HashMap()
        val out = HashMap<String, Long>()
        for ((k, v) in obj) if (k is String && v is Number) out[k] = v.toLong()
        return out
    }

    /// Re-read the persisted unlock map from the store and recompute.
    fun reloadFromStore() { unlocked = loadUnlocked(); evaluate() }
    private val queue = ArrayList<Achievement>()
    var toast: Achievement? = null

    /// Derived from the stored sessions — recomputed on every evaluate pass.
    var totals: RideTotals = RideTotals()
        private set

    // ── Persistent counters: facts outside sessions --

    private fun counter(key: String): Int = getInt(Db.store, key, 0)
    val bestLapCount: Int get() = counter("statBestLaps")
    val targetHits: Int get() = counter("statTargetHits")
    val groupLaps: Int get() = counter("statGroupLaps")
    val ruigStrikes: Int get() = counter("statRuig")
    val secretFound: Boolean get() = counter("statSecret") > 0
    val coachOpened: Boolean get() = counter("statCoach") > 0

    fun ruigStruck() {
        putInt(Db.store, "statRuig", ruigStrikes + 1)
        evaluate()
    }

    fun foundSecret() {
        if (secretFound) return
        putInt(Db.store, "statSecret", 1)
        evaluate()
    }

    fun openedCoach() {
        if (coachOpened) return
        putInt(Db.store, "statCoach", 1)
        evaluate()
    }

    fun lapFinished(isBest: Boolean, underTarget: Boolean, withGroup: Boolean) {
        if (isBest) putInt(Db.store, "statBestLaps", bestLapCount + 1)
        if (underTarget) putInt(Db.store, "statTargetHits", targetHits + 1)
        if (withGroup) putInt(Db.store, "statGroupLaps", groupLaps + 1)
        evaluate()
    }

    /// Reset Level: the counters, the badges, the earned XP — every level is re-earned from zero.
    fun resetAll() {
        // Clearing both init flags makes the next evaluate a first run, so badges re-earned there
        // are recorded silently and the top-level baseline is re-seeded.
        for (k in listOf(
            "statBestLaps", "statTargetHits", "statGroupLaps",
            "statRuig", "statSecret", "statCoach", "statTopLevel",
            "achUnlockedV1", "achInitV1", "achInitV83"
        )) Db.store.putString(k, null)
        unlocked = HashMap()
        queue.clear()
        toast = null
        // The goal wins must be cleared before evaluate, or their XP would survive the reset.
        GoalStore.resetWins()
        evaluate()
    }

    fun announce(a: Achievement) { queue.add(a); showNext() }

    // ── XP / levels --

    val xpBreakdown: List<XPPart> get() {
        val badgeXP = allAchievements.filter { unlocked.containsKey(it.id) }.sumOf { it.xp }
        return listOf(
            XPPart("Laps", "flag.checkered", "10 each", totals.laps * 10),
            XPPart("Distance", "road.lanes", "5 per km", (totals.distanceM / 1000).toInt() * 5),
            XPPart("Ride days", "calendar", "50 per day", totals.rideDays * 50),
            XPPart("Best laps", "trophy.fill", "25 each", bestLapCount * 25),
            XPPart("Jumps", "arrow.up.right", "2 each", totals.jumps * 2),
            XPPart("Weekly goals", "target", "40 each", GoalStore.totalWins * GoalStore.WIN_XP),
            XPPart("Badges", "medal.fill", "${unlocked.size} got", badgeXP),
        )
    }
    val xp: Int get() = xpBreakdown.sumOf { it.xp }
    val level: Int get() = levelFor(xp)
    /// 0→1 progress through the current level band.
    val levelProgress: Double get() {
        val now = xpForLevel(level)
        val next = xpForLevel(level + 1)
        // This guards against a zero-width band. With now=100, next=250 and xp=175, progress is
        // 0.5.
        return if (next > now) (xp - now).toDouble() / (next - now) else 0.0
    }

    // ── Card: the compact shareable summary --

    fun card(): RiderCard = RiderCard(
        level, totals.laps, (totals.distanceM / 1000).toInt(),
        Math.round(totals.topKmh).toInt(), totals.sessions,
        AirWeek.myBestCs, AirWeek.id()
    )

    fun evaluate() {
        // Refresh totals, then the weekly-goal win counters, which levels/badges read downstream.
        totals = RideTotals.compute(SessionStore.list())
        GoalStore.check()

        // On a first run, newly met badges are recorded and persisted but never queued as toasts.
        val first = Db.store.getString("achInitV1") == null
        // On the first run with this flag unset, badges new in this version are earned silently.
        val firstGoals = Db.store.getString("achInitV83") == null
        val newly = ArrayList<Achievement>()
        for (a in allAchievements) {
            if (unlocked.containsKey(a.id)) continue
            if (a.check(totals, this)) {
                unlocked[a.id] = Clock.now(); newly.add(a)
            }
        }
        if (newly.isNotEmpty()) {
            // While achInitV83 is unset, badges in badgesNewIn83 unlock without a toast.
            if (!first) queue.addAll(newly.filter { !(firstGoals && badgesNewIn83.contains(it.id)) })
            Db.store.putString("achUnlockedV1", Json.write(unlocked))
        }
        // The flags are written only after the pass, so the following passes announce normally.
        if (first) Db.store.putString("achInitV1", "1")
        Db.store.putString("achInitV83", "1")

        // Level-up announcement when the level rises past the stored top level. On a first run, or
        // with no stored top level yet, the baseline is set silently so historical levels aren't announced.
        val topStored = counter("statTopLevel")
        // The baseline uses maxOf so the stored top level never goes down.
        if (first || firstGoals || topStored == 0) {
            putInt(Db.store, "statTopLevel", maxOf(topStored, level))
        } else if (level > topStored) {
            putInt(Db.store, "statTopLevel", level)
            // This level-up entry is only queued. It is never added to unlocked, carries 0 XP and
            // its check always passes.
            queue.add(Achievement("level$level", "Level $level: ${levelTitle(level)}",
                if (Ruig.enabled) ruigLevelComment(level) else "", "arrow.up.circle.fill", 0) { _, _ -> true })
        }
        showNext()
        Bus.changed()
    }

    fun toastShown() { toast = null; showNext() }

    private fun showNext() {
        // Only one toast is shown at a time. toastShown clears it and pulls the next from the
        // queue.
        if (toast != null || queue.isEmpty()) return
        toast = queue.removeAt(0)
        Fx.beep("unlock")
        Fx.haptic("success")
    }
}
