/*
 * Draws the crash-help action buttons inside a caller's column, followed by the monitor's last
 * message and result text. The test, siren and preview buttons call the CrashMonitor directly. The
 * notification and settings buttons first look up the main activity from the context and do
 * nothing when none is found.
 */
package com.quaterel.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.core.CrashMonitor

internal class CrashHelpActionsContent(
    private val crash: CrashMonitor,
    private val context: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SettingButton("Send a test text", null, "paperplane.fill", Sys.green) { crash.sendTest() }
        SDivider()
        SettingButton("Play the siren", "3 seconds", "speaker.wave.3.fill", Sys.red) { crash.testSiren() }
        SDivider()
        SettingButton("Preview the message", null, "text.bubble.fill", Sys.blue) { crash.previewMessage() }
        SDivider()
        SettingButton("Allow notifications", null, "bell.badge.fill", Sys.orange) {
            (context.findMainActivity())?.askNotifications()
        }
        SDivider()
        SettingButton("Open the phone's settings", null, "gearshape.fill", Sys.gray) {
            (context.findMainActivity())?.openAppSettings()
        }
        // Each status line appears with its divider only when its string is non-empty, so an empty
        // value leaves no blank row.
        if (crash.lastMessage.isNotEmpty()) {
            SDivider()
            BodyText(crash.lastMessage, 13f, FontWeight.Normal, Pal.dim, modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp))
        }
        if (crash.resultText.isNotEmpty()) {
            SDivider()
            // The result text uses the accent colour, while the last message above it stays dim.
            BodyText(crash.resultText, 13f, FontWeight.Normal, Pal.accent, modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp))
        }
    }
}
