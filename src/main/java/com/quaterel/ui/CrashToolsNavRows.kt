/*
 * Draws four navigation rows into the caller's column. Each row only pushes a Dest.Page keyed by a
 * string, and nothing here reads or changes settings.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Crash alert nav rows: test tools, event log, setup help and crash replays.
 */

@Composable
internal fun ColumnScope.CrashToolsNavRows() {
    // The page keys are plain strings, so a renamed key must match wherever that page is resolved.
    SNavRow("Test tools", "Meter, scenarios, test the siren", "wrench.and.screwdriver.fill", Sys.gray) {
        Nav.push(Dest.Page("crashtools"))
    }
    SDivider()
    SNavRow("Event log", "What it decided and why", "list.bullet.rectangle", Sys.blue) {
        Nav.push(Dest.Page("crasheventlog"))
    }
    SDivider()
    SNavRow("Setup help", "Seven steps to a working alert", "questionmark.circle.fill", Sys.indigo) {
        Nav.push(Dest.Page("crashhelp"))
    }
    SDivider()
    SNavRow("Crash replays", "Hard hits, second by second", "waveform.path.ecg", Sys.pink) {
        Nav.push(Dest.Page("crashreplays"))
    }
}
