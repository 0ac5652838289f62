/*
 * Builds the group card's sharing and alert settings from Cfg flags inside a Compose column. Every
 * toggle and menu writes its new value to Cfg first and then calls applyGroupScreen. The
 * stop-duration menu appears only while stop alerts are on. The two send buttons hand their work
 * to the RiderGroup, and any text the group keeps in shareResult is shown beneath them.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Cfg
import com.quaterel.core.RiderGroup
import com.quaterel.core.Units

/** Group settings card: what you share with other riders, which rider alerts you get,
 *  the crash siren range, and the one-tap start-line and test-lap sends. */
class GroupShareSettings(private val group: RiderGroup) {

    private val stopMinuteOptions = listOf("2" to "2 min", "3" to "3 min", "5" to "5 min", "10" to "10 min")
    /**
     * Keys are metres as strings; "0" is the key labelled "No limit".
     */
    private val relayRadiusOptions = listOf(
        "1000" to "1 km", "3000" to "3 km", "10000" to "10 km", "0" to "No limit",
    )

    @Composable
    fun ColumnScope.Content() {
        SettingToggle(
            "Share my speed and laps",
            "Others see you on their screen",
            "dot.radiowaves.left.and.right",
            Sys.green,
            Cfg.shareStatus,
        ) { Cfg.shareStatus = it; applyGroupScreen() }
        SDivider()
        SettingToggle(
            "Slow rider ahead alerts",
            "A heads-up before you catch someone",
            "tortoise.fill",
            Sys.orange,
            Cfg.slowAheadAlerts,
        ) { Cfg.slowAheadAlerts = it; applyGroupScreen() }
        SDivider()
        SettingToggle(
            "Tell riders if I'm stopped on track",
            "After 90 seconds outside the pits",
            "exclamationmark.bubble.fill",
            Sys.yellow,
            Cfg.autoCheckIn,
        ) { Cfg.autoCheckIn = it; applyGroupScreen() }
        SDivider()
        SettingToggle(
            "Tell me when a rider stops",
            "While you're riding and they stand still",
            "pause.circle.fill",
            Sys.mint,
            Cfg.stopAlerts,
        ) { Cfg.stopAlerts = it; applyGroupScreen() }
        // The menu is left out while stop alerts are off, but Cfg.stopAlertMinutes keeps its value
        // for the next time they are turned on.
        if (Cfg.stopAlerts) {
            SDivider()
            SettingMenu(
                "Stopped for",
                "Before you hear about it",
                "hourglass",
                Sys.orange,
                stopMinuteOptions.firstOrNull { it.first == Cfg.stopAlertMinutes.toInt().toString() }?.second
                    ?: "${Cfg.stopAlertMinutes.toInt()} min",
                stopMinuteOptions,
            ) { Cfg.stopAlertMinutes = it.toDouble(); applyGroupScreen() }
        }
        SDivider()
        SettingToggle(
            "Tell me when a battery is low",
            "A quiet notice, no siren",
            "battery.25percent",
            Sys.red,
            Cfg.batteryAlerts,
        ) { Cfg.batteryAlerts = it; applyGroupScreen() }
        SDivider()
        SettingToggle(
            "Tell me when a rider loses signal",
            "A quiet notice when a moving rider drops off",
            "wifi.slash",
            Sys.purple,
            Cfg.signalAlerts,
        ) { Cfg.signalAlerts = it; applyGroupScreen() }
        SDivider()
        SettingMenu(
            "Crash siren range",
            "Who hears the siren",
            "speaker.wave.3.fill",
            Sys.red,
            relayRadiusOptions.firstOrNull { it.first == Cfg.relayRadius.toInt().toString() }?.second
                ?: Units.longDist(Cfg.relayRadius),
            relayRadiusOptions,
        ) { Cfg.relayRadius = it.toDouble(); applyGroupScreen() }
        SDivider()
        // The button only calls the group; any outcome text it sets in shareResult appears in the
        // row below.
        SettingButton("Send my start line to riders", null, "flag.checkered", Sys.teal) {
            group.shareStartLine()
        }
        SDivider()
        SettingButton("Send my test lap to riders", null, "stopwatch.fill", Sys.indigo) {
            group.shareLap()
        }
        // The result row is left out while shareResult is empty, so nothing shows before the first
        // send.
        if (group.shareResult.isNotEmpty()) {
            BodyText(group.shareResult, size = 13f, weight = FontWeight.Normal, color = Pal.accent,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp))
        }
    }
}
