package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Only sets the shared flag; repeated taps leave it true.
 */
@Composable
internal fun ColumnScope.ResetAchievementsButton(confirmReset: MutableState<Boolean>) {
    // Tapping only asks for confirmation; the reset itself happens elsewhere.
    SettingButton("Reset achievements and XP counters", icon = "arrow.counterclockwise", tint = Sys.red) { confirmReset.value = true }
}
