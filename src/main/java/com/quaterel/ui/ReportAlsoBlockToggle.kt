/*
 * Binds an on/off setting row to alsoBlock: the row shows its current value, and each value passed
 * to onChange is written back.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// MARK: - Also-block field

@Composable
fun ColumnScope.ReportAlsoBlockToggle(alsoBlock: MutableState<Boolean>) {
    SettingToggle(
        "Also block them",
        null,
        icon = "hand.raised.fill",
        tint = Sys.red,
        on = alsoBlock.value,
        onChange = { alsoBlock.value = it },
    )
}
