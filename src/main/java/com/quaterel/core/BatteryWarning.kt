package com.quaterel.core

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * "Your phone is running out" warning. Shows a card + haptic only when the Low-Battery
 * Warnings toggle is on and the phone is genuinely low. A separate critical level is used
 * when the phone is near empty. Clears when the phone is charging.
 */
object BatteryWarning {
    /** Shown only if `PowerSaver.lowOn`. null = hidden. */
    @Volatile var shown: Int? = null          // the %, for the card
    @Volatile var critical = false            // near-empty vs just-low (drives card wording + copy)

    private var warnedLow = false
    private var warnedCritical = false

    fun check(pct: Int, charging: Boolean, riding: Boolean) {
        if (!PowerSaver.lowOn) { if (shown != null) { shown = null; Bus.changed() }; return }
        // Negative percent is ignored; nothing changes.
        if (pct < 0) return
        val low = PowerSaver.lowPct.toDouble()
        // Half the low line, rounded, never under 5: low 20 gives 10, low 15 gives 8, low 8 gives
        // 5.
        val critLine = max(5.0, (low / 2).roundToInt().toDouble())          // near-empty threshold

        // Re-arms only above low+5, so hovering around the line can't re-fire; only charging hides
        // the card.
        if (charging || pct > low + 5) {                                     // charging / fine again -> reset
            warnedLow = false; warnedCritical = false
            if (charging && shown != null) { shown = null; Bus.changed() }
            return
        }
        // Placed after the reset so levels still re-arm while not riding.
        if (PowerSaver.lowRidingOnly && !riding) return                       // user chose "only when riding"

        // Critical also marks low as warned, so no milder warning follows it before re-arming.
        if (pct <= critLine && !warnedCritical) { warnedCritical = true; warnedLow = true; fire(pct, true) }
        else if (pct <= low && !warnedLow) { warnedLow = true; fire(pct, false) }
    }

    private fun fire(pct: Int, isCritical: Boolean) {
        shown = pct; critical = isCritical
        Fx.haptic(if (isCritical) "error" else "warning")
        if (PowerSaver.lowSpeak) {
            val msg = if (isCritical) "Phone battery very low, $pct percent." else "Phone battery at $pct percent."
            Fx.say(msg)                                                       // optional spoken warning
        }
        // Optional group note so a heads-up reaches your ride groups.
        if (PowerSaver.lowTellGroup) tellGroup?.invoke(pct)
        AppLog.log("battery", "Battery warning at $pct%.")
        Bus.changed()
    }

    /** Set by the app to tell the user's ride groups about a low battery when the toggle is on. */
    var tellGroup: ((Int) -> Unit)? = null

    fun dismiss() { shown = null; Bus.changed() }
}
