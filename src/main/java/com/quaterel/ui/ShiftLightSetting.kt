/*
 * Card with a switch for Cfg.shiftOn and, only while that flag is true, a slider for Cfg.shiftKmh;
 * both handlers store their value, then call extrasStepChanged.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg
import com.quaterel.core.Units

@Composable
internal fun ColumnScope.ShiftLightSetting() {
    SCard {
        SettingToggle("Shift-light bar", "On the speed screen", "light.max", Sys.yellow,
            Cfg.shiftOn) { Cfg.shiftOn = it; extrasStepChanged() }
        if (Cfg.shiftOn) {
            SDivider()
            // The value held in Cfg.shiftKmh is bounded by 30.0..160.0, and Units.speed of it
            // supplies the shown text.
            SettingSlider("Full at", "gauge.high", Sys.orange,
                Cfg.shiftKmh, 30.0..160.0, 5.0, Units.speed(Cfg.shiftKmh)) {
                Cfg.shiftKmh = it; extrasStepChanged()
            }
        }
    }
}
