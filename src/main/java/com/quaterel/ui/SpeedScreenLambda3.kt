/*
 * Builds the settings row that turns the dash sideways. The row shows the label whose code matches
 * Cfg.dashRotate, and a pick stores that code as an Int.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.Bus
import com.quaterel.core.Cfg

/**
 * Cfg.dashRotate must be 0, 1 or 2, because first throws when no choice matches.
 */
internal val SpeedScreenLambda3: @Composable ColumnScope.() -> Unit = {
    val dashRotateChoices = listOf("0" to "Off", "1" to "Clockwise", "2" to "Anticlockwise")
    SettingMenu(
        "Turn the dash sideways",
        "For a phone locked to portrait",
        "rotate.right.fill",
        Sys.blue,
        // The menu row names the current choice itself.
        dashRotateChoices.first { it.first == Cfg.dashRotate.toString() }.second,
        dashRotateChoices,
        { raw: String ->
            Cfg.dashRotate = raw.toInt()
            // Runs only after Cfg.dashRotate holds the new value, so anything reacting to Bus
            // reads the new setting.
            Bus.changed()
        }
    )
}
