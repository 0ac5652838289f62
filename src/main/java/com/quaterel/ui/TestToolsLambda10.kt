/*
 * Shows the crash replays page. It reads the stored replays on each composition and passes them,
 * with a remembered confirm flag, to the page body. While the flag is set, a dialog offers to
 * clear every replay.
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.quaterel.core.CrashReplayStore

internal val TestToolsLambda10: @Composable () -> Unit = {
    val confirmClear = remember { mutableStateOf(false) }
    val replays = CrashReplayStore.list()
    SettingsPage("Crash replays") {
        TestToolsLambda10Page(replays, confirmClear)
    }
    if (confirmClear.value) {
        // Delete asks first.
        ConfirmDialog("Delete every crash replay?", "", "Delete all", true, { CrashReplayStore.clearAll() }, { confirmClear.value = false })
    }
}
