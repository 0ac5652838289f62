/*
 * Writes the picked distance unit to two Cfg fields, then calls units().
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

/**
 * Yards gives useFeet false and distUnitV4 "yd"; feet sets useFeet true and clears distUnitV4, as
 * metres also does.
 */
@Composable
fun DistanceUnitTiles(distNow: String, units: () -> Unit) = SettingTiles(listOf(
    Triple("m",  "Metres", "ruler"),
    Triple("ft", "Feet",   "ruler.fill"),
    Triple("yd", "Yards",  "sportscourt.fill")
), current = distNow, onPick = {
    Cfg.useFeet = (it == "ft")
    Cfg.distUnitV4 = if (it == "yd") it else ""
    units()
})
