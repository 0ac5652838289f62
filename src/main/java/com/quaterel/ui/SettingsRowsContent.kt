/*
 * Lists the three rows shown under "What the lock covers": two predefined row contents and then
 * the crash-replays row, separated by dividers.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object SettingsRowsContent {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        with(receiver) {
            SRow(content = TestToolsLambda1)
            SDivider()
            SRow(content = TestToolsLambda3)
            SDivider()
            SRow(content = { CrashReplayRow(this) })
        }
    }
}
