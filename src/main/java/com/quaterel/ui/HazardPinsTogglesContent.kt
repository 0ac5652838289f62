/*
 * Renders three switches for hazard pin alerts: an on-screen banner, a spoken warning and sharing
 * new pins with the group. Each switch shows its current Cfg flag, stores the new value and then
 * calls hazardPinsChanged().
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

@Composable
internal fun ColumnScope.HazardPinsTogglesContent() {
    // Each callback writes the flag first, so hazardPinsChanged() runs only after Cfg already
    // holds the new value.
    SettingToggle("Warn me about pins ahead", "A banner at the top of the screen", "exclamationmark.triangle.fill", Sys.orange, Cfg.hazardWarn) { on ->
        Cfg.hazardWarn = on
        hazardPinsChanged()
    }
    SDivider()
    SettingToggle("Say it out loud", "\"Rocks ahead\"", "speaker.wave.2.fill", Sys.blue, Cfg.hazardSpeak) { on ->
        Cfg.hazardSpeak = on
        hazardPinsChanged()
    }
    SDivider()
    SettingToggle("Send new pins to my group", "Riders with the same group code get them", "dot.radiowaves.left.and.right", Sys.cyan, Cfg.hazardShare) { on ->
        Cfg.hazardShare = on
        hazardPinsChanged()
    }
}
