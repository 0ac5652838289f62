/*
 * Builds the shift-light and lap-ring section of the settings home, as content for a ColumnScope,
 * such as a card. The toggle writes Cfg.shiftOn, and the flash and start sliders and the preview
 * appear only while that flag is true. The lap-ring toggle always shows.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaterel.core.Cfg
import com.quaterel.core.Units

internal val SettingsHomeLambda10: @Composable ColumnScope.() -> Unit = {
        SettingToggle(
            "Shift-light bar",
            "Fills up and flashes near your limit",
            "light.max",
            Sys.orange,
            Cfg.shiftOn,
            { v -> Cfg.shiftOn = v; Unit }
        )
        if (Cfg.shiftOn) {
            // The divider sits inside the branch, so no gap is left above the lap toggle when the
            // shift light is off.
            SDivider()
            // Sets the flash speed from 20 to 150 in steps of 5, stored in Cfg.shiftKmh; the label
            // formats that value through Units.speed.
            SettingSlider(
                "Flashes at",
                "bolt.fill",
                Sys.red,
                Cfg.shiftKmh,
                20.0..150.0,
                5.0,
                Units.speed(Cfg.shiftKmh)
            ) { v -> Cfg.shiftKmh = v }
            SDivider()
            // Sets the start threshold from 30 to 90 percent; the label drops the fraction, so
            // 62.5 would read "62%".
            SettingSlider(
                "Starts lighting at",
                "chart.bar.fill",
                Sys.yellow,
                Cfg.shiftStartPct,
                30.0..90.0,
                5.0,
                "${Cfg.shiftStartPct.toInt()}%"
            ) { v -> Cfg.shiftStartPct = v }
            SDivider()
            // Preview of the shift-light bar at 85% of the flash speed
            Box(
                Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Sample speed for the preview: a flash speed of 100 gives 85.0, partway up the
                // bar.
                ShiftLightBar(Cfg.shiftKmh * 0.85)
            }
        }

        SDivider()
        SettingToggle(
            "Lap counter ring",
            "How far round the lap you are",
            "circle.dashed",
            Sys.blue,
            Cfg.lapRingOn,
            { v -> Cfg.lapRingOn = v; Unit }
        )
}
