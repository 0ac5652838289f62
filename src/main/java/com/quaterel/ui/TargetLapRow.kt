package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * A tap only raises its flag; the caller owns the picker state.
 */
@Composable
fun RowScope.TargetLapRow(
    mins: Int, secs: Int,
    pickMinDelegate: MutableState<Boolean>,
    pickSecDelegate: MutableState<Boolean>,
) {
    SettingLabel("Target lap", subtitle = null, icon = "target", tint = Sys.red)
    MenuValue("$mins min") { pickMinDelegate.value = true }
    MenuValue("$secs s") { pickSecDelegate.value = true }
}
