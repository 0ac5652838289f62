/*
 * Adds a gauge-maximum slider from 40 to 200 in steps of 10, labelled with Units.speed.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Units

internal val SettingsHomeLambda2: @Composable ColumnScope.() -> Unit = {
        SettingSlider(
            "Gauge max",
            "gauge.with.needle.fill",
            Sys.red,
            Cfg.gaugeMax,
            40.0..200.0,
            10.0,
            Units.speed(Cfg.gaugeMax)
        ) { v ->
            Cfg.gaugeMax = v
            // Runs after the new value is stored, so AppCore already sees the updated
            // Cfg.gaugeMax.
            AppCore.settingsChanged()
        }
}
