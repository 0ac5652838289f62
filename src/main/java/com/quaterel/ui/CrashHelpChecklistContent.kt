/*
 * Shows a "Checking..." placeholder while the monitor's checklist is empty, then draws
 * ChecklistRows in both cases.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.CrashMonitor

internal class CrashHelpChecklistContent(
    private val crash: CrashMonitor,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        if (crash.checklist.isEmpty()) SEmptyRow("hourglass", "Checking...")
        ChecklistRows()
    }
}
