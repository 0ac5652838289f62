/*
 * Defines the fixed set of ride profiles a user can pick, each holding display data (name, icon,
 * color, blurb, a list of described changes) and an apply step. The constructor is private, so the
 * four entries in the companion list are the only profiles. apply branches on the id to set the
 * tracker's mode, configuration flags and a speed preset by name. It then stores the chosen id,
 * signals the settings change and writes a log line.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Color
import com.quaterel.app.AppCore
import com.quaterel.core.AppLog
import com.quaterel.core.Cfg
import com.quaterel.core.MotoRace
import com.quaterel.core.PowerSaver

/** One-tap setup bundles: each flips a set of toggles and applies its own
 *  speed screen preset. */
class RideProfile private constructor(
    val id: String,
    val name: String,
    val icon: String,
    val color: Color,
    val blurb: String,
    val changes: List<String>
) {
    /** Only this profile sets the UI to Ride mode. */
    val rideMode: Boolean get() = id == "trail"

    /** Flip the settings for this profile, then save and log the change. */
    fun apply() {
        val tracker = AppCore.tracker
        // Each branch sets only the flags it names, and anything left out keeps its current value,
        // so trail does not switch Moto mode or spoken lap times off. An id with no branch changes
        // nothing here but is still stored below.
        when (id) {
            "practice" -> {
                tracker.setRideMode(false)
                Cfg.announceLaps = true
                Cfg.crashOn = true
                MotoRace.on = false
                // If no preset has this name, the safe call skips it silently and the rest of the
                // profile still applies.
                SpeedPreset.named("race")?.apply()
            }
            "moto" -> {
                tracker.setRideMode(false)
                Cfg.qualifying = false
                Cfg.announceLaps = true
                Cfg.crashOn = true
                MotoRace.on = true
                SpeedPreset.named("race")?.apply()
            }
            "mates" -> {
                tracker.setRideMode(false)
                Cfg.announceLaps = true
                Cfg.crashOn = true
                Cfg.groupOn = true
                Cfg.shareStatus = true
                Cfg.slowAheadAlerts = true
                SpeedPreset.named("mates")?.apply()
            }
            "trail" -> {
                tracker.setRideMode(true)
                Cfg.crashOn = true
                PowerSaver.auto = true
                SpeedPreset.named("trail")?.apply()
            }
        }
        // This runs after every flag in the branch has changed, so settingsChanged is called with
        // the profile's values and id in place.
        Cfg.lastRideProfile = id
        AppCore.settingsChanged()
        AppLog.log("settings", "Set up for $name.")
    }

    companion object {
        /**
         * Each id here must match a string that apply branches on, or picking that profile only
         * records its id.
         */
        val all: List<RideProfile> = listOf(
            RideProfile(
                "practice", "Practice laps", "stopwatch.fill", Sys.blue,
                "Laps on your own",
                listOf("Lap mode", "Spoken lap times on", "Crash detection on", "Moto mode off", "Race boxes on the speed screen")
            ),
            RideProfile(
                "mates", "With mates", "person.3.fill", Sys.cyan,
                "Laps with the group",
                listOf("Lap mode", "Rider group on, sharing your laps", "Slow rider alerts on",
                    "Spoken lap times on", "Crash detection on", "Group boxes on the speed screen")
            ),
            RideProfile(
                "trail", "Trail ride", "figure.hiking", Sys.green,
                "No laps, long ride",
                listOf("Ride mode", "Crash detection on", "Power saver switches on by itself when the battery is low", "Trail boxes on the speed screen")
            ),
            RideProfile(
                "moto", "Race a moto", "flag.checkered", Sys.red,
                "Timed race, laps to go",
                listOf("Lap mode", "Moto mode on", "Qualifying off", "Spoken lap times on", "Crash detection on", "Race boxes on the speed screen")
            )
        )
    }
}
