/*
 * Adds a countdown stepper held between 3 and 15 seconds and a weather-logging toggle, both
 * writing straight to Cfg.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

internal val SettingsHomeLambda11: @Composable ColumnScope.() -> Unit = {
        SettingStepper(
            "Start countdown", null, "timer", Sys.orange,
            "${Cfg.countdownSecs} s",
            {
                // Floors at 3, so pressing minus at 3 leaves it at 3.
                Cfg.countdownSecs = maxOf(
                    3,
                    Cfg.countdownSecs - 1
                )
            },
            {
                // Caps at 15, so 15 plus one stays 15.
                Cfg.countdownSecs = minOf(
                    15,
                    Cfg.countdownSecs + 1
                )
            }
        )
        SDivider()
        SettingToggle(
            "Log the weather for each ride", null, "cloud.sun.fill", Sys.cyan,
            Cfg.logWeather,
            { v -> Cfg.logWeather = v; Unit }
        )
}
