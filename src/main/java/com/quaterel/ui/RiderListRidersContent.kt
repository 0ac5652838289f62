package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.app.AppCore
import com.quaterel.core.Fx
import com.quaterel.core.RiderGroup
import com.quaterel.core.RiderStatus

// The connected-rider rows, the "Ping everyone" button and the "Ping sent" row.
@Composable
internal fun ColumnScope.RidersContent(group: RiderGroup) {
    // Read here: the group passed in stays the same object, so without it these rows never redraw.
    AppCore.rev
    if (group.riders.isEmpty()) SEmptyRow("antenna.radiowaves.left.and.right", "No riders connected right now.")
    // Dividers go between rows only, never above the first.
    group.riders.forEachIndexed { index, r ->
        if (index > 0) SDivider()
        RiderRow(r)
    }
    // The group ping button appears only when two or more riders are connected.
    if (group.riders.size > 1) {
        SDivider()
        SettingButton("Ping everyone", null, icon = "bell.fill", tint = Pal.accent) {
            group.sendPing(null, null); Fx.haptic("medium")
        }
    }
    if (group.pingSentText.isNotEmpty()) {
        SDivider()
        SRow { with(RiderPingCheck(group)) { Content() } }
    }
}
