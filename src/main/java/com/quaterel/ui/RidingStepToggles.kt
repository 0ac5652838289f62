/*
 * Three toggles and a stepper for riding options, separated by dividers; each control writes its
 * Cfg field and then calls `changed`.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.Cfg

import kotlin.math.max
import kotlin.math.min

// `changed` runs after every setting this card writes.
@Composable
fun ColumnScope.RidingStepToggles(changed: () -> Unit) {
    SettingToggle("Speak lap times", "Out loud after each lap", "speaker.wave.2.fill",
        Sys.blue, Cfg.announceLaps) { Cfg.announceLaps = it; changed() }
    SDivider()
    SettingToggle("Show my ghost", "Your best lap, on the map", "person.fill.viewfinder",
        Sys.mint, Cfg.showGhost) { Cfg.showGhost = it; changed() }
    SDivider()
    SettingToggle("Lap ring", "Progress round the lap, inside the gauge", "circle.dashed",
        Sys.orange, Cfg.lapRingOn) { Cfg.lapRingOn = it; changed() }
    SDivider()
    // The countdown stays between 3 and 10 seconds: at 3, minus writes 3 again, and at 10, plus
    // writes 10, yet `changed` still runs each time.
    SettingStepper("Start countdown", null, "timer", Sys.green,
        "${Cfg.countdownSecs} s",
        { Cfg.countdownSecs = max(3, Cfg.countdownSecs - 1); changed() },
        { Cfg.countdownSecs = min(10, Cfg.countdownSecs + 1); changed() })
}
