/*
 * Lists the crash monitor's checklist rows, then action buttons below them. A
 * notification-permission shortcut appears only when that checklist item exists and is failing,
 * and a last button re-runs the checklist.
 */
package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.CrashMonitor

internal class CrashTestToolsChecklistColumn(
    private val crash: CrashMonitor,
    private val ctx: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        ChecklistRows()
        // Offer a shortcut when the notification permission check failed.
        val notificationsItem = crash.checklist.firstOrNull { it.title == "Notifications allowed" }
        // The item is found by exact title text, so if the title changes, lookup yields null and
        // the shortcut silently disappears.
        if (notificationsItem != null && !notificationsItem.ok) {
            SDivider()
            SettingButton(
                "Turn on notifications", null, "bell.badge.fill", Sys.red,
                onClick = { ctx.findMainActivity()?.askNotifications() }
            )
        }
        // The divider only separates the list from the button when there are rows above it.
        if (crash.checklist.isNotEmpty()) SDivider()
        SettingButton("Check again", null, "arrow.clockwise", Sys.blue) {
            crash.refreshChecklist()
        }
    }
}
