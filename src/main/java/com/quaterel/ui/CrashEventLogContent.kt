/*
 * Renders the crash monitor's decision log as rows inside a caller's column, each showing the
 * entry's time, formatted with the supplied SimpleDateFormat, beside its text. It runs as a
 * ColumnScope extension, so the caller owns the surrounding column and its section.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.core.CrashMonitor

import java.text.SimpleDateFormat
import java.util.Date

internal class CrashEventLogContent(
    private val crash: CrashMonitor,
    private val fmt: SimpleDateFormat,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // An empty log gets a placeholder row; the loop below then draws nothing, so only the
        // placeholder shows.
        if (crash.log.isEmpty()) {
            SEmptyRow("list.bullet.rectangle", "Nothing yet. Run a scenario or ride, and each decision shows up here.")
        }
        // toList() iterates a new list built from the log, and dividers go between rows only,
        // never before the first.
        crash.log.toList().forEachIndexed { index, entry ->
            if (index > 0) SDivider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The fixed 74dp time column keeps every entry's text starting at the same x
                // position.
                NumText(fmt.format(Date(entry.timeMs)), 12f, FontWeight.SemiBold, Pal.dim,
                    Modifier.width(74.dp))
                BodyText(entry.text, 15f, FontWeight.Normal, modifier = Modifier.weight(1f))
            }
        }
    }
}
