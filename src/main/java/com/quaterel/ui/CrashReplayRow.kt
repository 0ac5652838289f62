/*
 * Draws one settings row: a pink waveform icon tile followed by the label "Crash replays" in
 * 16-point normal-weight text.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object CrashReplayRow {
    @Composable
    operator fun invoke(receiver: RowScope) {
        IconTile("waveform.path.ecg", Sys.pink)
        BodyText("Crash replays", size = 16f, weight = FontWeight.Normal)
    }
}
