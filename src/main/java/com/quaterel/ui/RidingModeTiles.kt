/*
 * Shows a two-tile choice between lap mode and ride mode, highlighting the tile that matches the
 * ride flag it was built with. Picking the tile already in force does nothing. Otherwise the
 * tracker switches at once, or, during a running session, the wish is left in pendingRide for the
 * caller to handle.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaterel.core.Tracker

internal class RidingModeTiles(private val ride: Boolean, private val tr: Tracker, private val pendingRide: MutableState<Boolean?>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val options = listOf<Triple<String, String, String>>(
            Triple("laps", "Laps", "stopwatch"),
            Triple("ride", "Ride", "road.lanes")
        )
        val selected = if (this.ride) "ride" else "laps"
        // The tile key "ride" means ride mode; any other key means lap mode.
        val onSelect: (String) -> Unit = { v ->
            val wantRide = v == "ride"
            if (wantRide != this.ride) {
                // While a session is running the mode change is only recorded as pending
                if (tr.sessionRunning) pendingRide.value = wantRide
                else this.tr.setRideMode(wantRide)
            }
        }
        SettingTiles(options = options, current = selected, onPick = onSelect)
    }
}
