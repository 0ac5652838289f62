/*
 * Builds the group card's top section in a Compose column. A spectator-mode switch is stored in
 * Cfg, and then applyGroupScreen is called. Three navigation rows push page destinations named
 * "coachview", "spectator" and "riders" onto Nav, separated by SDivider lines.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg
import com.quaterel.core.RiderGroup

/** Group card with the spectator mode switch and links to the coach view,
 *  the spectator view and the riders page. */
class GroupPageLinks(private val group: RiderGroup) {

    @Composable
    fun ColumnScope.Content() {
        // The new switch value is written to Cfg.spectator before applyGroupScreen is called, so
        // the flag is already updated when that call runs.
        SettingToggle(
            "Spectator mode",
            "See everyone, share nothing",
            "binoculars.fill",
            Sys.purple,
            Cfg.spectator,
        ) { Cfg.spectator = it; applyGroupScreen() }
        SDivider()
        SNavRow("Coach view", "Every rider's laps, live, on one screen", "list.bullet.clipboard.fill", Sys.orange) {
            Nav.push(Dest.Page("coachview"))
        }
        SDivider()
        SNavRow("Open the spectator view", "Everyone on one screen", "eye.fill", Sys.purple) {
            Nav.push(Dest.Page("spectator"))
        }
        SDivider()
        // The trailing badge is an empty string when the group has no riders; otherwise it is the
        // count, so four riders show "4".
        SNavRow("Riders, pings and lost riders", null, "person.2.wave.2.fill", Sys.cyan,
            if (group.riders.isEmpty()) "" else group.riders.size.toString()) { Nav.push(Dest.Page("riders")) }
    }
}
