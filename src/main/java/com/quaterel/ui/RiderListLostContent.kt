package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.app.AppCore
import com.quaterel.core.LostRider
import com.quaterel.core.RiderGroup

@Composable
internal fun ColumnScope.LostContent(group: RiderGroup) {
    // Read here: the group passed in stays the same object, so without it these rows never redraw.
    AppCore.rev
    if (group.lost.isEmpty()) SEmptyRow("checkmark.circle", "Nobody has dropped off.")
    group.lost.forEachIndexed { index, r ->
        if (index > 0) SDivider()
        // A blank name falls back to "Rider". Tapping opens the page keyed "lost:" plus the rider
        // id.
        SNavRow(r.name.ifEmpty { "Rider" }, subtitle = "last seen ${secondsAgo(r.lastSeenMs)}",
            icon = "questionmark", tint = Sys.purple,
            onClick = { Nav.push(Dest.Page("lost:${r.id}")) })
    }
}
