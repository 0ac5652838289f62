/*
 * Shows whether a start line is saved for the tracker's active track, offers to clear it, and sets
 * the shortest lap length. The saved or not-set status and the clear button depend only on the
 * hasLine value passed in, so after clearStartLine the caller must rebuild the card to reflect it.
 * Changes to the shortest lap are written to Cfg and then announced to AppCore.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Tracker

internal class RidingStartLineContent(private val hasLine: Boolean, private val tr: Tracker) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val lineValue = if (hasLine) "Saved" else "Not set"
        val good = Pal.good
        val dim = Pal.dim
        // The status text is tinted Pal.good when a line is saved and Pal.dim otherwise. The
        // active track name is passed alongside it.
        SettingValue("Start line", "flag.checkered", Sys.teal, lineValue, if (hasLine) good else dim, tr.activeTrackName)
        if (hasLine) {
            SDivider()
            val clearLine: () -> Unit = { tr.clearStartLine() }
            SettingButton("Clear the start line", "Set a new one on the Laps tab", "trash.fill", Sys.red, true, clearLine)
        }
        SDivider()
        val cur = fmtShort(Cfg.minLapSeconds)
        val options = listOf<Pair<String, String>>(
            "15.0" to "15 s",
            "20.0" to "20 s",
            "30.0" to "30 s",
            "45.0" to "45 s",
            "60.0" to "1 min",
            "90.0" to "1.5 min"
        )
        // Option keys are decimal strings in seconds, so picking "90.0" stores 90.0 before AppCore
        // is told of the change.
        val onMinLapSelect: (String) -> Unit = { v ->
            Cfg.minLapSeconds = v.toDouble()
            AppCore.settingsChanged()
        }
        SettingMenu("Shortest lap", "Quicker crossings are ignored", "hourglass", Sys.orange, cur, options, onMinLapSelect)
    }
}
