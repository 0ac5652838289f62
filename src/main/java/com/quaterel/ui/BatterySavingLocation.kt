/*
 * Picks one of three location modes from tiles and stores it in PowerSaver.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.app.TrackingService
import com.quaterel.core.PowerSaver

@Composable
fun ColumnScope.BatterySavingLocation() {
    val locationTiles = listOf(
        Triple("precise", "Precise", "scope"),
        Triple("standard", "Standard", "location.fill"),
        Triple("saver", "Saver", "leaf.fill"),
    )
    SettingTiles(locationTiles, PowerSaver.locationMode) {
        PowerSaver.locationMode = it
        // Restarts location updates in the running tracking service so the new mode takes effect.
        // When no instance exists, nothing is restarted.
        TrackingService.instance?.restartLocation()
    }
}
