/*
 * Builds the pre-ride checklist rows from live app state and maps each row back to a screen where
 * it can be fixed. items() reads the tracker, config, battery, fuel, group and maintenance stores
 * on every call and returns a fresh list. destination() turns each row's id into a Dest: gps and
 * battery both lead to battery saving, and any unlisted id, including the maintenance row's
 * "bike", falls through to Maintenance.
 */
package com.quaterel.ui

import com.quaterel.app.AppCore
import com.quaterel.core.BikeStore
import com.quaterel.core.Cfg
import com.quaterel.core.DeviceMonitor
import com.quaterel.core.FuelWatch
import com.quaterel.core.MaintenanceStore
import com.quaterel.core.TrackLink
import com.quaterel.core.fmtHoursLeft
import kotlin.math.roundToInt

/// The rows of the pre-ride check.
object PreRideCheck {
    /// Gaps that keep a crash text from going out: no one to text, no
    /// permission to text, no permission to find you.
    fun crashProblems(): Int {
        // Each gap adds one, so the count runs from 0 to 3; contacts made only of whitespace count
        // as missing because isBlank is true for them.
        var n = if (Cfg.crashContacts.isBlank()) 1 else 0
        if (!AppCore.hasSmsPermission()) n++
        if (!AppCore.hasLocationPermission()) n++
        return n
    }

    /**
     * Rows come out in a fixed order: bike choice, GPS, battery, crash, start line, group, fuel,
     * maintenance. GPS, crash, fuel and maintenance rows are always added, so the list never has
     * fewer than four entries.
     */
    fun items(): List<PreRideItem> {
        val rows = mutableListOf<PreRideItem>()
        // The tracker is read once; its lap feeds the start-line row and its crash state the crash
        // row.
        val tracker = AppCore.tracker
        val lap = tracker.lap

        // Multi-bike: only worth the row when a choice exists — say which
        // bike everything recorded from here lands on.
        if (BikeStore.hasSeveral) {
            // Added only when BikeStore.hasSeveral is true, always at INFO, and its id leads to
            // the Bikes screen.
            rows += PreRideItem(
                "bikeSel", "engine.combustion.fill", BikeStore.active.name,
                "Bike",
                "You're riding ${BikeStore.active.name}. Hours, distance, " +
                    "fuel and service jobs count for this bike. Tap to switch.",
                CheckLevel.INFO,
            )
        }

        // GPS — the engine's signal level.
        when (gpsState()) {
            // Levels 3 and 2 are both GOOD and differ only in wording, 1 and 0 warn, and any value
            // outside 0 to 3 lands in the else branch as No GPS.
            3 -> rows += PreRideItem(
                id = "gps",
                icon = "location.fill",
                short = "GPS good",
                title = "GPS",
                detail = "Strong signal. Lap timing will be spot on.",
                level = CheckLevel.GOOD,
            )
            2 -> rows += PreRideItem(
                id = "gps",
                icon = "location.fill",
                short = "GPS OK",
                title = "GPS",
                detail = "Usable signal. Laps may be a touch less exact.",
                level = CheckLevel.GOOD,
            )
            1 -> rows += PreRideItem(
                id = "gps",
                icon = "location.slash.fill",
                short = "GPS weak",
                title = "GPS",
                detail = "Weak signal. Get the phone where it can see the sky.",
                level = CheckLevel.WARN,
            )
            0 -> rows += PreRideItem(
                id = "gps",
                icon = "location.magnifyingglass",
                short = "GPS searching",
                title = "GPS",
                detail = "Still finding you. Give it a minute outside.",
                level = CheckLevel.WARN,
            )
            else -> rows += PreRideItem(
                id = "gps",
                icon = "location.slash.fill",
                short = "No GPS",
                title = "GPS",
                detail = "No signal right now. Check Location is allowed and " +
                    "that you're outside.",
                level = CheckLevel.WARN,
            )
        }

        // Phone battery. Below half is a heads-up; an unknown level is skipped.
        val pct = DeviceMonitor.batteryPct
        // Charging is checked first, so a phone at 10% on charge still gets a GOOD row.
        if (DeviceMonitor.charging) {
            rows += PreRideItem(
                "battery", "battery.100.bolt", "Charging", "Battery",
                "Charging, $pct%.", CheckLevel.GOOD,
            )
        } else if (pct >= 50) {
            rows += PreRideItem(
                "battery", "battery.75percent", "Battery $pct%", "Battery",
                "$pct%. Plenty for a ride.", CheckLevel.GOOD,
            )
        } else if (pct >= 0) {
            // Levels 0 to 49 warn, with the text split at 25: 30% reads fine for a short ride, 12%
            // asks to charge. A negative level with no charger adds no battery row at all.
            rows += PreRideItem(
                "battery", "battery.25percent", "Battery $pct%", "Battery",
                if (pct >= 25) "$pct%. Fine for a short ride. Power saver stretches it."
                else "$pct%. Charge it before you head out.",
                CheckLevel.WARN,
            )
        }

        // Crash detection — state drives how much of the checklist gets run.
        val crash = tracker.crash
        // The branches are exclusive: off wins over paused, and only an enabled, unpaused detector
        // gets a gap count.
        if (!Cfg.crashOn) {
            rows += PreRideItem(
                "crash", "shield.slash.fill", "Crash off", "Crash detection",
                "Off. Turn it on if you ride on your own.", CheckLevel.WARN,
            )
        } else if (crash.pausedUntilRide) {
            // Paused gives an INFO row and skips the gap count entirely.
            rows += PreRideItem(
                "crash", "pause.circle.fill", "Crash paused", "Crash detection",
                "Paused. It comes back on once you ride off.", CheckLevel.INFO,
            )
        } else {
            // The tracker's own checklist wins when it has entries; only an empty one falls back
            // to crashProblems(). Example: empty checklist, blank contacts and no SMS permission
            // give gaps = 2, shown as "Crash: 2 to fix" and "2 things to fix".
            val gaps = if (crash.checklist.isNotEmpty())
                crash.checklist.count { !it.ok } else crashProblems()
            rows += PreRideItem(
                id = "crash",
                icon = if (gaps > 0) "exclamationmark.shield.fill"
                    else "checkmark.shield.fill",
                short = if (gaps > 0) "Crash: $gaps to fix" else "Crash ready",
                title = "Crash detection",
                detail = if (gaps > 0)
                    "On, but $gaps thing${if (gaps == 1) "" else "s"} to fix " +
                        "before it can send a text."
                else "On and ready to send a text.",
                level = if (gaps > 0) CheckLevel.WARN else CheckLevel.GOOD,
            )
        }

        // Start line — not shown in ride mode.
        if (!Cfg.rideMode) {
            // A saved line gives a GOOD row naming the track, or "this track" when TrackLink has
            // no name; a missing line is only INFO.
            if (lap.line != null) {
                rows += PreRideItem(
                    id = "line",
                    icon = "flag.checkered",
                    short = "Line set",
                    title = "Start line",
                    detail = "Saved for ${TrackLink.name ?: "this track"}. " +
                        "Just ride over it.",
                    level = CheckLevel.GOOD,
                )
            } else {
                rows += PreRideItem(
                    id = "line",
                    icon = "flag",
                    short = "No start line",
                    title = "Start line",
                    detail = "Not set yet. Tap Set Start Line on the Laps tab, " +
                        "then ride off.",
                    level = CheckLevel.INFO,
                )
            }
        }

        // Rider group — only knowable when it's on.
        if (Cfg.groupOn) {
            // Zero riders gives INFO rather than WARN; one rider reads "1 rider", more take the
            // plural.
            val n = AppCore.group.riders.size
            rows += PreRideItem(
                id = "group",
                icon = "person.3.fill",
                short = if (n == 0) "Group: nobody" else "Group: $n",
                title = "Rider group",
                detail = if (n == 0)
                    "On, but nobody else is connected yet."
                else "$n rider${if (n == 1) "" else "s"} connected.",
                level = if (n == 0) CheckLevel.INFO else CheckLevel.GOOD,
            )
        }

        // Fuel — warns from a quarter tank left.
        FuelWatch.estimate?.let { est ->
            rows += PreRideItem(
                id = "fuel",
                icon = "fuelpump.fill",
                short = "Fuel ${(est.fraction * 100).roundToInt()}%",
                title = "Fuel",
                detail = "About ${fmtHoursLeft(est.hoursLeft)} of riding left." +
                    if (est.fraction <= 0.25) " Top up before you go." else "",
                level = if (est.fraction <= 0.25) CheckLevel.WARN else CheckLevel.GOOD,
            )
        } ?: run {
            // Runs only when the estimate is null, because the let branch yields Unit from +=, not
            // null. With an estimate, 0.25 shows "Fuel 25%" as WARN, while 0.254 also rounds to
            // 25% but stays GOOD, since the test uses the raw fraction.
            rows += PreRideItem(
                id = "fuel",
                icon = "fuelpump",
                short = "Fuel not set",
                title = "Fuel",
                detail = "Set your tank size in the fuel log to see what's left.",
                level = CheckLevel.INFO,
            )
        }

        // Maintenance — nearly-due counts as due: heads up, not surprise.
        val due = MaintenanceStore.dueCount
        // Always added; one job reads "1 job due" and "is due", two read "2 jobs due" and "are
        // due".
        rows += PreRideItem(
            id = "bike",
            icon = if (due > 0) "wrench.adjustable.fill" else "checkmark.seal.fill",
            short = if (due > 0) "$due job${if (due == 1) "" else "s"} due" else "Bike OK",
            title = "Maintenance",
            detail = if (due > 0)
                "$due service job${if (due == 1) " is" else "s are"} due " +
                    "or nearly due."
            else "Nothing due.",
            level = if (due > 0) CheckLevel.WARN else CheckLevel.GOOD,
        )
        return rows
    }

    /// Where each row takes you to fix it.
    fun destination(id: String): Dest = when (id) {
        "crash" -> Dest.Crash
        "group" -> Dest.Group
        "gps" -> Dest.BatterySaving
        "fuel" -> Dest.Fuel
        "line" -> Dest.Tracks
        "bikeSel" -> Dest.Bikes
        "battery" -> Dest.BatterySaving
        else -> Dest.Maintenance
    }
}
