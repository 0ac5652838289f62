/*
 * Renders a destructive "Clear jump log" button whose tap only sets the shared confirmClear flag,
 * leaving any clearing to code observing that flag.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Clear-all destructive button (content scope). */
class JumpLogClearButton(
  private val confirmClear: MutableState<Boolean>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    SettingButton(
      "Clear jump log", null, "trash.fill", Sys.red, destructive = true,
    ) { confirmClear.value = true }
  }
}
