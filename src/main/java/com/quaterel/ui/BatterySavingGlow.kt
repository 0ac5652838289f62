/*
 * Shows the glow setting as an inverted switch, where on means light graphics.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.BatterySavingGlow() {
    val glowOff = !Look.choice.glow
    // The callback negates the switch value again before storing a copy of the current choice.
    SettingToggle("Light graphics", "No glow effects", "sparkles", Sys.purple, glowOff) { off ->
        Look.apply(Look.choice.copy(glow = !off))
    }
}
