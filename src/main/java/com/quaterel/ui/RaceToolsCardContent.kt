/*
 * Draws the race-tools settings inside a Compose column. The controls cover the ghost rider, the
 * target lap time, pace call-outs and the saved ghost lap. The target arrives as a constructor
 * value, and every change goes through setRaceToolsTarget, which writes Cfg and tells AppCore. The
 * card keeps no copy of the new target, so its labels and minute/second split only update when the
 * caller builds it again with the fresh value. The minutes and seconds dialogs are driven by two
 * remembered flags shared with TargetLapRow.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.GhostStore
import com.quaterel.core.TrackStore
import com.quaterel.core.Tracker
import com.quaterel.core.fmtLap

internal class RaceToolsCardContent(private val target: Double, private val tr: Tracker) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val showGhost = Cfg.showGhost
        val setShowGhost: (Boolean) -> Unit = { v ->
            Cfg.showGhost = v
            AppCore.settingsChanged()
        }
        SettingToggle(
            title = "Ghost rider",
            subtitle = "Your best lap, racing you",
            icon = "person.fill.questionmark",
            tint = Sys.indigo,
            on = showGhost,
            onChange = setShowGhost
        )
        SDivider()
        // TargetLapRow receives both flags. Here, only the matching dismiss handler sets a flag
        // back to false.
        val minutesOpen = remember { mutableStateOf(false) }
        val secondsOpen = remember { mutableStateOf(false) }
        // Split the target lap time into whole minutes and remaining seconds
        val mins = (target / 60).toInt()
        // The fraction is dropped for display only. For example, a target of 95.7 gives mins 1 and
        // secs 35 (95.7 - 60 = 35.7, truncated).
        val secs = (target - mins * 60).toInt()
        SRow { TargetLapRow(mins, secs, minutesOpen, secondsOpen) }
        if (minutesOpen.value) {
            val minutesItems: List<Pair<String, String>> = (0..9).map { it.toString() to "$it min" }
            // This keeps the leftover seconds, fraction included. With a target of 95.7, picking
            // "3" saves 180 + 35.7 = 215.7.
            val onMinutesSelect: (String) -> Unit = { v -> setRaceToolsTarget(v.toInt() * 60.0 + (target - mins * 60)) }
            val onMinutesDismiss: () -> Unit = { minutesOpen.value = false }
            PickDialog("Minutes", minutesItems, onMinutesSelect, onMinutesDismiss)
        }
        if (secondsOpen.value) {
            val secondsItems: List<Pair<String, String>> = (0..59).map { it.toString() to "$it s" }
            // This drops any fractional seconds. With mins 1, picking "20" saves 60 + 20 = 80.0.
            val onSecondsSelect: (String) -> Unit = { v -> setRaceToolsTarget(mins * 60.0 + v.toInt()) }
            val onSecondsDismiss: () -> Unit = { secondsOpen.value = false }
            PickDialog("Seconds", secondsItems, onSecondsSelect, onSecondsDismiss)
        }
        SDivider()
        val speakTarget = Cfg.speakTarget
        val setSpeakTarget: (Boolean) -> Unit = { v -> Cfg.speakTarget = v }
        SettingToggle(
            title = "Call out pace against the target",
            subtitle = "Half way round and after each lap",
            icon = "speaker.wave.2.fill",
            tint = Sys.blue,
            on = speakTarget,
            onChange = setSpeakTarget
        )
        // The clear button appears only while a positive target is saved.
        if (target > 0) {
            SDivider()
            val clearLabel = "Clear the target (${fmtLap(target)})"
            val clearTarget: () -> Unit = { setRaceToolsTarget(0.0) }
            SettingButton(clearLabel, null, "xmark.circle.fill", Sys.red, true, clearTarget)
        }
        val bl = tr.lap.bestLap
        // This is offered only when a best lap exists and no target is set (exactly 0.0).
        if (bl != null && target == 0.0) {
            SDivider()
            val underBest = bl - 0.5
            val setLabel = "Set the target to ${fmtLap(underBest)}"
            // The saved value is at least 1.0. A best of 1.2 gives 0.7 under it, and 1.0 is
            // stored.
            val setTarget: () -> Unit = { setRaceToolsTarget(maxOf(1.0, underBest)) }
            SettingButton(setLabel, "Half a second under your best", "plus.circle.fill", Sys.green, false, setTarget)
        }
        SDivider()
        // The store is cleared before loadGhost so the tracker reloads an empty ghost for the
        // active track. Bus.changed then signals the change.
        val forgetGhost: () -> Unit = {
            GhostStore.clear(TrackStore.activeId)
            tr.lap.loadGhost()
            Bus.changed()
        }
        SettingButton("Forget the saved ghost lap", "For this track", "trash.fill", Sys.red, true, forgetGhost)
    }
}

/** Saves the target lap time in seconds; 0.0 clears it. */
internal fun setRaceToolsTarget(seconds: Double) {
    Cfg.targetLapSeconds = seconds
    AppCore.settingsChanged()
}
