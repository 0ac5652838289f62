/*
 * Shows the reset-settings button, whose tap only sets confirmSettings to true; it is not marked
 * destructive, unlike the erase button.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.ResetSettingsOnlyButton(confirmSettings: MutableState<Boolean>) {
    SettingButton(
        title = "Reset settings only",
        icon = "slider.horizontal.3",
        tint = Sys.orange,
        onClick = { confirmSettings.value = true },
    )
}
