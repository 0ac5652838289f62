/*
 * Renders one card whose switch shows Cfg.logWeather; flipping it stores the new value, then calls
 * extrasStepChanged.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

@Composable
internal fun ColumnScope.LogWeatherToggle() {
    SCard {
        SettingToggle("Log weather with each session", null, "cloud.sun.fill", Sys.cyan,
            Cfg.logWeather) { Cfg.logWeather = it; extrasStepChanged() }
    }
}
