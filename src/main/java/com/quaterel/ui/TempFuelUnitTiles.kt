/*
 * Shows a temperature tile group and a fuel tile group; each pick is written to Cfg and then
 * units() is called.
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

@Composable
fun TempFuelUnitTiles(fuelNow: String, units: () -> Unit) {
    // The current temperature is read from Cfg.tempF rather than passed in, as fuelNow is.
    SettingTiles(listOf(
        Triple("c", "°C", "thermometer.medium"),
        Triple("f", "°F", "thermometer.sun.fill")
    ), current = if (Cfg.tempF) "f" else "c",
       onPick = { Cfg.tempF = (it == "f"); units() })
    SDivider()
    // Both gallon kinds set useGallons true, and fuelUnitV4 keeps which one, such as "galUK".
    SettingTiles(listOf(
        Triple("L",     "Litres",     "drop.fill"),
        Triple("galUS", "US gallons", "fuelpump.fill"),
        Triple("galUK", "UK gallons", "fuelpump")
    ), current = fuelNow,
       onPick = {
           Cfg.fuelUnitV4 = it
           Cfg.useGallons = (it != "L")
           units()
       })
}
