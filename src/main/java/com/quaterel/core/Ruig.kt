package com.quaterel.core

import java.time.LocalDate

/**
 * Ruig, a satirical easter egg. A mate who hates speed, calls you out when you ride too fast
 * (above [TRIGGER_KMH]), hands down a fake "rule of the day", and comments on levels and yearly rides.
 */
object Ruig {
    /** True only when both [enabled] and [mode] are on. */
    val look: Boolean get() = enabled && mode
    /** Turns Ruig and his speed alert on. */
    var enabled: Boolean
        get() = getBool(Db.store, "ruigEnabled", false)
        set(v) { putBool(Db.store, "ruigEnabled", v); Bus.changed() }
    /** The second toggle; [look] needs both this and [enabled]. */
    var mode: Boolean
        get() = getBool(Db.store, "ruigMode", false)
        set(v) { putBool(Db.store, "ruigMode", v); Bus.changed() }

    /** Ruig's voice, on by default. */
    var voice: Boolean
        get() = getBool(Db.store, "ruigVoice", true)
        set(v) { putBool(Db.store, "ruigVoice", v); Bus.changed() }

    /** End-ms until which Ruig is snoozed; null / past = active again. */
    var offUntilMs: Long?
        get() = Db.store.getString("ruigOffUntil")?.toLongOrNull()
        set(v) { Db.store.putString("ruigOffUntil", v?.toString()) }
    /**
     * A null value counts as 0, so Ruig is not snoozed. An end time equal to now also counts as
     * active.
     */
    val snoozed: Boolean get() = (offUntilMs ?: 0L) > Clock.now()

    /**
     * The gap between trigger and rearm speeds stops a speed hovering near 105 from showing Ruig
     * again and again. Speed must drop below 95 first.
     */
    const val TRIGGER_KMH = 105.0
    private const val REARM_KMH = 95.0
    /**
     * Marked volatile so readers on other threads see the latest value.
     */
    @Volatile
    var showing = false
        private set
    private var armed = true

    /** Lines Ruig says. */
    val quotes = listOf(
        "Ruig does not approve of that line through the corner.",
        "Ruig says your braking point is optimistic.",
        "Ruig has seen faster. Ruig has also seen slower. Ruig is not saying which you are.",
        "Detention is for the rider who forgets to check their chain.",
        "Ruig wants to know why the bike is clean. Have you even been riding?",
        "Ruig says the real top speed was the friends you made along the way."
    )

    /** The RULES of the day, the fake house rules Ruig hands down. */
    val rules = listOf(
        "Check your chain before you ride.",
        "A clean bike means you haven't been riding. Get it dirty.",
        "Always wave to other riders.",
        "Never go faster than 105 km/h. Ruig knows.",
        "Drink water. Ruig is not paying for your hospital stay.",
        "No wheelie longer than Ruig can count to ten.",
        "Brake before the corner, not in it. Ruig is watching your line.",
        "Tell someone where you're riding.",
        "Every jump needs a soft landing. Ruig is counting the landings.",
        "Charge your phone. Ruig can't watch a dead battery.",
        "The last lap is not the time to be a hero.",
        "Buy your mates fuel. Ruig respects generosity.",
        "Helmet on. Ruig does not negotiate.",
        "Laps are for learning, not for ego."
    )

    /** Detention years for a number of strikes (9999999 years each). */
    fun detentionYears(strikes: Int): Long = 9_999_999L * strikes

    /** A "rule of the day" that rotates daily, with its 1-based number. */
    fun ruleOfTheDay(): Pair<Int, String> {
        val doy = LocalDate.now().dayOfYear
        // The index is 0-based and the returned number is 1-based. With 14 rules, day 14 gives
        // index 0, which is rule 1.
        val idx = doy % rules.size
        return (idx + 1) to rules[idx]
    }

    /** Feed the live speed; shows Ruig at [TRIGGER_KMH] and rearms below [REARM_KMH]. */
    fun update(speedKmh: Double) {
        // Rearming happens before the enabled and snooze checks, so slowing down rearms even while
        // Ruig is off.
        if (speedKmh < REARM_KMH) armed = true
        if (armed && !showing && speedKmh >= TRIGGER_KMH && enabled) {
            // Returning here leaves armed true, so Ruig shows as soon as the snooze ends if speed
            // is still at 105 or above.
            if (snoozed) return
            // Disarm before showing so that one crossing of 105 shows Ruig only once.
            armed = false
            show()
        }
    }

    private fun show() {
        showing = true
        Fx.haptic("warning")
        RiderStats.ruigStruck()
        if (voice) Fx.say("Ruig does not approve. Slow down, or get detention for nine million nine hundred and ninety nine thousand nine hundred and ninety nine years.")
        Bus.changed()
    }

    /** Shows Ruig on demand unless he is already showing. */
    fun trigger() { if (showing) return; show() }
    /**
     * Dismissing does not rearm. armed stays false until speed drops below 95.
     */
    fun dismiss() { showing = false; Fx.stopSpeech(); Bus.changed() }
    /** Dismiss for the next 24 hours; [enableAgain] undoes it. */
    fun disableForDay() {
        Fx.stopSpeech()
        // 24 hours from now (86,400,000 ms), not until midnight.
        offUntilMs = Clock.now() + 24 * 60 * 60 * 1000L
        showing = false
        Bus.changed()
    }
    fun enableAgain() { offUntilMs = null; Bus.changed() }

    // Level / progress comments.
    fun levelComment(level: Int): String = when {
        // Covers level 1, 0 and any negative level.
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
     * Branches are checked from highest progress down, so their order matters. The level check
     * only applies when progress is below 0.2.
     */
    fun progressComment(level: Int, progress: Double): String = when {
        progress >= 0.85 -> "Ruig: \"Nearly there. Do not crash now.\""
        progress >= 0.5 -> "Ruig: \"Halfway to the next level. Adequate.\""
        progress >= 0.2 -> "Ruig: \"Keep going. I am watching.\""
        level <= 1 -> "Ruig: \"Ride. Then we talk.\""
        else -> "Ruig: \"New level, same rules.\""
    }
    // A comment on the year's ride count.
    fun yearLine(rides: Int): String = when {
        // A negative count falls into the rides < 10 branch.
        rides == 0 -> "Ruig: \"Nothing. Not one ride. Detention.\""
        rides < 10 -> "Ruig: \"$rides rides. My nan rides more.\""
        rides < 40 -> "Ruig: \"$rides rides. Acceptable. Do better.\""
        else -> "Ruig: \"$rides rides. I am almost impressed.\""
    }
}
