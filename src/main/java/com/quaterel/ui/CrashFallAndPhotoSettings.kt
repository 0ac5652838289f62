/*
 * Draws the fall and photo rows into the caller's column, each bound directly to a CrashCfg field.
 * The knock slider appears only while low-speed fall detection is on.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.CrashCfg

@Composable
internal fun ColumnScope.CrashFallAndPhotoSettings() {
    SettingToggle("Detect falls at low speed", "Tip-overs on tricky bits", "figure.fall", Sys.orange,
        CrashCfg.lowSpeedFalls) { CrashCfg.lowSpeedFalls = it }
    if (CrashCfg.lowSpeedFalls) {
        SDivider()
        // format uses the default locale, so 3.5 may show as "3,5 g" on some devices.
        SettingSlider("Fall knock", "bolt.fill", Sys.yellow, CrashCfg.lowFallG, 2.5..8.0, 0.5,
            "%.1f g".format(CrashCfg.lowFallG)) { CrashCfg.lowFallG = it }
    }
    SDivider()
    SettingToggle("Offer a photo after a cancelled alert", "Handy for insurance", "camera.fill", Sys.blue,
        CrashCfg.photoPromptOn) { CrashCfg.photoPromptOn = it }
    SDivider()
    SNavRow("Crash photos", null, "photo.on.rectangle", Sys.purple) {
        Nav.push(Dest.Page("crashphotos"))
    }
}
