package com.quaterel.ui

import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

/**
 * Every pick rewrites both useMph and the v4 field, so no earlier unit lingers.
 */
@Composable
fun SpeedUnitTiles(speedNow: String, units: () -> Unit) = SettingTiles(listOf(
    Triple("kmh", "km/h", "speedometer"),
    Triple("mph", "mph", "gauge.with.needle"),
    Triple("ms",  "m/s",  "wind"),
    Triple("kn",  "Knots","sailboat.fill")
), current = speedNow, onPick = {
    Cfg.useMph = (it == "mph")
    // m/s and knots ride on the v4 field; km/h and mph leave it empty.
    Cfg.speedUnitV4 = if (it == "ms" || it == "kn") it else ""
    units()
})
