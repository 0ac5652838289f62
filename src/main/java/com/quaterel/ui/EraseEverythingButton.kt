/*
 * Shows the destructive erase button, whose tap only sets the caller's confirmEverything flag to
 * true.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// MARK: - Danger zone

@Composable
internal fun ColumnScope.EraseEverythingButton(confirmEverything: MutableState<Boolean>) {
    // Marked destructive, unlike the reset-settings button.
    SettingButton(
        title = "Erase everything and start fresh",
        icon = "trash.fill",
        tint = Sys.red,
        destructive = true,
        onClick = { confirmEverything.value = true },
    )
}
