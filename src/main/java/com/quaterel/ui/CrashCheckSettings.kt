/*
 * Draws the crash check rows into the caller's column, reading each value from CrashCfg and
 * writing it back in the matching callback. Each check is a toggle, and its tuning slider is drawn
 * only while that toggle is on. Switching a check off hides its slider but keeps the stored value.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.CrashCfg
import com.quaterel.core.Units
import com.quaterel.core.fmtNum

/**
 * Crash alert check settings: missed-lap check, stopped-on-track check, and the pit radius and
 * check-in time shared by both.
 */

@Composable
internal fun ColumnScope.CrashCheckSettings() {

    SettingToggle("Missed lap check", "If a lap takes far longer than usual", "clock.badge.questionmark", Sys.orange,
        CrashCfg.missedLapCheck) { CrashCfg.missedLapCheck = it }
    if (CrashCfg.missedLapCheck) {
        SDivider()
        // The factor runs from 2 to 4 in half steps. For example, at 2.5 with a usual 80 s lap,
        // the check-in comes after about 200 s without a finished lap.
        SettingSlider("Missed after", "repeat", Sys.orange, CrashCfg.missedLapFactor, 2.0..4.0, 0.5,
            fmtNum(CrashCfg.missedLapFactor) + " x lap time", "Checks in if you haven't finished a lap in this many times your usual lap time.") { CrashCfg.missedLapFactor = it }
    }

    SDivider()
    SettingToggle("Stopped on track check", "If you stop out on the track", "hand.raised.slash.fill", Sys.yellow,
        CrashCfg.stoppedCheck) { CrashCfg.stoppedCheck = it }
    if (CrashCfg.stoppedCheck) {
        SDivider()
        // toInt drops any fraction, so 45.0 shows as "45 s".
        SettingSlider("Stopped for", "stopwatch", Sys.yellow, CrashCfg.stoppedSeconds, 30.0..120.0, 5.0,
            "${CrashCfg.stoppedSeconds.toInt()} s", "Checks in if you've been stopped this long out on the track.") { CrashCfg.stoppedSeconds = it }
    }

    // Pit radius and answer time only matter while at least one check is on
    if (CrashCfg.missedLapCheck || CrashCfg.stoppedCheck) {
        SDivider()
        // The label comes from Units.dist rather than a fixed suffix.
        SettingSlider("Pits are within", "flag.checkered", Sys.teal, CrashCfg.pitRadius, 20.0..150.0, 10.0,
            Units.dist(CrashCfg.pitRadius), "Stops and slow laps this close to your start line count as being in the pits.") { CrashCfg.pitRadius = it }
        SDivider()
        SettingSlider("Time to answer", "timer", Sys.red, CrashCfg.checkInSeconds, 15.0..60.0, 5.0,
            "${CrashCfg.checkInSeconds.toInt()} s", "If you don't answer a check-in in time, the siren starts and the text goes out.") { CrashCfg.checkInSeconds = it }
    }

}
