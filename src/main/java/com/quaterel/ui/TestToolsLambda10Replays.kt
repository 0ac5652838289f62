/*
 * Lists crash replays as tappable rows. Each row shows when the hit happened, the peak g to one
 * decimal and the speed before it. A tap opens the page keyed "crashreplay:" plus that replay's
 * id, and an empty list gets one placeholder row.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.CrashReplay
import com.quaterel.core.Units

@Composable
internal fun ColumnScope.TestToolsLambda10Replays(replays: List<CrashReplay>) {
    if (replays.isEmpty()) {
        SEmptyRow("waveform.path", "Nothing yet. Long may it stay that way.")
    }
    // One tappable row per hit; hits of 12 g or more show red.
    replays.forEachIndexed { index, replay ->
        if (index > 0) {
            SDivider()
        }
        val whenHit = fmtDateTime(replay.dateMs)
        val peak = "Peak " + "%.1f".format(replay.peakG) + " g"
        val speed = Units.speed(replay.hitKmh)
        SettingLink(
            whenHit,
            peak + "  \u00b7  about " + speed + " before",
            "bolt.fill",
            if (replay.peakG >= 12.0) Sys.red else Sys.orange
        ) { Nav.push(Dest.Page("crashreplay:" + replay.id)) }
    }
}
