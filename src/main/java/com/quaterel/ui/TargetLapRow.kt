/*
 * Lays out the target lap row inside the caller's Row: a label plus minute and second values.
 * Tapping a value only sets its flag to true; nothing here sets it back.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.TargetLapRow(
    mins: Int, secs: Int,
    minutesOpen: MutableState<Boolean>,
    secondsOpen: MutableState<Boolean>,
) {
    SettingLabel("Target lap", subtitle = null, icon = "target", tint = Sys.red)
    MenuValue("$mins min") { minutesOpen.value = true }
    MenuValue("$secs s") { secondsOpen.value = true }
}
