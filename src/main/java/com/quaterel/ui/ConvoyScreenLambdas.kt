/*
 * Builds the convoy settings card: a segmented control for the rider's role and a menu for the
 * warning gap, both writing to Cfg and then calling AppCore.settingsChanged().
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Units

internal val convoySettingsCard: @Composable ColumnScope.() -> Unit = {
    // Role is segmented by its raw string value.
    val roleItems: List<Pair<String, String>> = listOf(
        "lead" to "Leader",
        "mid" to "Middle",
        "sweep" to "Sweep",
    )
    Box(Modifier.padding(12.dp), contentAlignment = Alignment.TopStart) {
        // The role is written before settingsChanged() runs, so that call sees the new value.
        Segmented(
            items = roleItems,
            selection = Cfg.convoyRole,
            onChange = {
                Cfg.convoyRole = it
                AppCore.settingsChanged()
            },
        )
    }
    SDivider()
    // Option keys are the gap in metres as text; labels are in the user's units.
    val gapOpts: List<Pair<String, String>> = listOf(200.0, 300.0, 500.0, 800.0, 1500.0)
        .map { it.toString() to Units.dist(it) }
    SettingMenu(
        title = "Stay within",
        subtitle = "Before anyone gets a warning",
        icon = "ruler.fill",
        tint = Sys.orange,
        current = Units.dist(Cfg.convoyGap),
        options = gapOpts,
        onPick = {
            Cfg.convoyGap = it.toDouble()
            AppCore.settingsChanged()
        },
    )
}
