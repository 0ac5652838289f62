package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.Units
import com.quaterel.core.fmtDuration
import com.quaterel.core.fmtLap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Tab 3: saved rides and lap sessions by month, newest first (or lap sessions fastest first); a row opens the session. */
@Composable fun HistoryScreen() {
    val rev = AppCore.rev
    val all = remember(rev) { SessionStore.list() }
    var filter by remember { mutableStateOf("all") }
    val shown = all.filter { if (filter == "rides") it.isRide else filter == "all" || !it.isRide }
    val keyFmt = SimpleDateFormat("yyyy-MM", Locale.US)
    val titleFmt = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
    val months = if (filter == "best") listOf(Month("best", "Fastest first", shown.filter { it.bestLap != null }.sortedWith(BestLapComparator())))
        else shown.groupBy { keyFmt.format(Date(it.startMs)) }.map { (k, l) -> Month(k, titleFmt.format(Date(l[0].startMs)), l) }
    SettingsPage("History", showBack = false) {
        if (all.isEmpty()) {
            StatusHeroCard("clock.arrow.circlepath", Pal.accent, "No rides yet",
                "Rides and lap sessions are saved here when you stop them.")
            return@SettingsPage
        }
        StreakCard(all)
        Segmented(listOf("all" to "All", "laps" to "Laps", "rides" to "Rides", "best" to "Fastest"), filter) { filter = it }
        if (months.all { it.list.isEmpty() }) SCard { SEmptyRow("tray", "Nothing here yet.") }
        else for (m in months) SCard(m.title, "${m.list.size} ride${if (m.list.size == 1) "" else "s"} · ${Units.longDist(m.list.sumOf { it.distanceM })} · " +
            fmtDuration(m.list.sumOf { it.movingSeconds })) {
            m.list.forEachIndexed { i, s -> RowDivider(i); HistoryRow(s) }
        }
    }
}

@Composable private fun HistoryRow(s: Session) {
    ListLinkRow({ Nav.push(Dest.Session(s.id)) }) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BodyText(s.name.ifEmpty { if (s.isRide) "Ride" else s.trackName ?: "Lap session" }, 16f, FontWeight.SemiBold,
                    modifier = Modifier.weight(1f, false), maxLines = 1)
                if (s.starred) Ico("star.fill", 13.dp, Pal.yellow)
                if (s.isRide) CapText("RIDE", 10f, FontWeight.ExtraBold, Pal.accent)
                if (s.test) CapText("TEST", 10f, FontWeight.ExtraBold, Pal.warn)
            }
            BodyText(SimpleDateFormat("EEE d MMM, h:mm a", Locale.getDefault()).format(Date(s.startMs)) + " · " +
                if (s.isRide) "${Units.longDist(s.distanceM)} · ${fmtDuration(s.durationSeconds)}"
                else "${s.countedLaps.size} laps · best ${fmtLap(s.bestLap)}", 13f, color = Pal.dim, maxLines = 1)
        }
    }
}
