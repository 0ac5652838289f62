/*
 * Shows one card whose switch mirrors PowerSaver.auto; flipping it writes the new value, then
 * calls extrasStepChanged.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.PowerSaver

@Composable
internal fun ColumnScope.PowerSaverToggle() {
    SCard {
        SettingToggle("Power saver when battery is low", null, "battery.25percent",
            Sys.green, PowerSaver.auto) { PowerSaver.auto = it; extrasStepChanged() }
    }
}
