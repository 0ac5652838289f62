package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** A "Clear all of it" button that asks for confirmation before clearing. */
@Composable
internal fun ColumnScope.SetupEditorClearButton(confirmClear: MutableState<Boolean>) {
    // A tap only sets the confirmation flag. This button clears nothing by itself.
    SettingButton("Clear all of it", icon = "trash.fill", tint = Sys.red, destructive = true) { confirmClear.value = true }
}
