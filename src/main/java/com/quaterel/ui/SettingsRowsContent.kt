package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Rows listed under "What the lock covers", with a divider between each pair of rows.
 */
internal object SettingsRowsContent {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        with(receiver) {
            SRow(content = lambda1)
            SDivider()
            SRow(content = lambda2)
            SDivider()
            SRow(content = { CrashReplayRow(this) })
        }
    }
}
