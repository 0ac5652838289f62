/*
 * Renders the friend settings as a column of toggles, a navigation row and a button, with dividers
 * between them. Each toggle writes its new value straight to net or Cfg and then sends a change
 * notice. Nothing here performs the code renewal; the last row only raises a flag that the caller
 * acts on.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.FriendNet
import com.quaterel.core.FriendStore

/**
 * net.enabled, friendAlerts and shareCard all call AppCore.settingsChanged() after they are
 * written. showOnline is the one toggle that calls Bus.changed() instead.
 */
@Composable
internal fun ColumnScope.FriendsScreenSettingsCard(net: FriendNet, store: FriendStore, confirmRenew: MutableState<Boolean>) {
    SettingToggle(
        title = "Friends online",
        subtitle = "Find friends and get requests from anywhere",
        icon = "globe", tint = Sys.teal, on = net.enabled,
        onChange = { net.enabled = it; AppCore.settingsChanged() })
    SDivider()
    // The value is assigned before the notice is sent, so anything reacting to Bus.changed() reads
    // the new setting.
    SettingToggle(
        title = "Show when I'm online",
        subtitle = "Friends see online or riding, never where you are",
        icon = "eye.fill", tint = Sys.indigo, on = net.showOnline,
        onChange = { net.showOnline = it; Bus.changed() })
    SDivider()
    SettingToggle(
        title = "Tell me when a friend joins",
        subtitle = "A quiet notice and a short voice line",
        icon = "bell.badge.fill", tint = Sys.pink, on = Cfg.friendAlerts,
        onChange = { Cfg.friendAlerts = it; AppCore.settingsChanged() })
    SDivider()
    SettingToggle(
        title = "Share my rider card",
        subtitle = "Level, laps, distance, top speed and this week's best air",
        icon = "person.text.rectangle.fill", tint = Sys.blue, on = Cfg.shareCard,
        onChange = { Cfg.shareCard = it; AppCore.settingsChanged() })
    SDivider()
    // The blocked count is read from store.getBlockedList() each time this composes.
    SNavRow(
        title = "Blocked riders",
        value = "${store.getBlockedList().size} blocked",
        icon = "hand.raised.fill", tint = Sys.red,
        onClick = { Nav.push(Dest.Page("blocked")) })
    SDivider()
    // The tap only sets confirmRenew to true. The caller owns that state and any confirmation that
    // follows before the code is replaced.
    SettingButton(
        title = "Get a new friend code",
        subtitle = "Removes your friends who use codes. Do this if your code got out.",
        icon = "arrow.triangle.2.circlepath", tint = Sys.red, destructive = true,
        onClick = { confirmRenew.value = true })
}
