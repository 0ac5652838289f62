/*
 * Renders a track section inside a column: a track picker, then either a lap-time chart of the
 * current track's history or a placeholder row. Picking a track only writes the chosen name into
 * the supplied picked state, which is shared with whoever passed it in.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quaterel.core.fmtLap

private class TrackSectionContent(
    private val tracks: List<TrackBest>,
    private val current: TrackBest,
    private val picked: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The menu and its divider appear only when there is a choice, so a single track shows the
        // chart directly.
        if (tracks.size > 1) {
            SettingMenu(
                title = "Track",
                subtitle = null,
                icon = "flag.2.crossed.fill",
                tint = Sys.blue,
                current = current.name,
                options = tracks.map { it.name to it.name },
                onPick = { picked.value = it },
            )
            SDivider()
        }
        // A trend needs at least two points, so zero or one history entries fall through to the
        // empty row.
        if (current.history.size >= 2) {
            Box(Modifier.padding(14.dp), contentAlignment = Alignment.TopStart) {
                // The y axis shows lap times and the x axis short dates, and the best lap is
                // passed as the goal.
                SimpleChart(
                    series = listOf(ChartSeries(current.history, Pal.accent)),
                    chartHeight = 160.dp,
                    yFormat = { fmtLap(it) },
                    xFormat = { shortDate(it) },
                    goal = current.best,
                )
            }
        } else {
            SEmptyRow("chart.xyaxis.line", "Ride this track again and the trend shows up here.")
        }
    }
}
