/*
 * Two fixed empty-state rows for the coach screen, each an SEmptyRow with the same icon and its
 * own message.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * The lap count here is text only.
 */
internal val coachNeedMoreLaps: @Composable ColumnScope.() -> Unit = {
    SEmptyRow("figure.mind.and.body",
        "Ride at least 3 laps on a track and your tips show up here.")
}

internal val coachNothingStandsOut: @Composable ColumnScope.() -> Unit = {
    SEmptyRow("figure.mind.and.body",
        "Nothing stands out for this ride. Ride a few more laps and check back.")
}
