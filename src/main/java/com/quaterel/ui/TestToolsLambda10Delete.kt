/*
 * Draws a red delete-all button that only sets the shared confirm flag, so nothing is deleted
 * until the dialog that flag opens is confirmed.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.TestToolsLambda10Delete(confirmClear: MutableState<Boolean>) {
    // Delete is destructive, so it asks first.
    SettingButton("Delete all replays", null, "trash.fill", Sys.red, true, { confirmClear.value = true })
}
