/*
 * Builds the two first-tab screens, both driven by AppCore.tracker and recomposed when AppCore.rev
 * changes. LapsScreen shows the countdown, the live lap with its delta, last, best and predicted
 * times, a prompt about a lap that looks short, and the session's laps newest first. Each lap row
 * opens a menu on a long press. Every change the user makes goes back to the tracker by zero-based
 * lap index: keepFlaggedLap, dropFlaggedLap or toggleDropped. RideScreen shows whether a free ride
 * is running, its live numbers, and a link to the last saved ride.
 */
package com.quaterel.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.LapRecord
import com.quaterel.core.Units
import com.quaterel.core.fmtDelta
import com.quaterel.core.fmtDuration
import com.quaterel.core.fmtLap

/** Tab 1 in lap mode: start line and session controls, the live lap, a short-lap prompt and this session's laps. */
@Composable fun LapsScreen() {
    AppCore.rev
    val tr = AppCore.tracker
    val lap = tr.lap
    SettingsPage("Laps", showBack = false) {
        StatusHeroCard("stopwatch", Pal.accent, tr.activeTrackName.ifEmpty { "Laps" }, tr.status)
        MotoBar()
        // No countdown hides this text. A positive value shows the seconds left, and zero or below
        // shows "GO".
        tr.countdown?.let { NumText(if (it > 0) "$it" else "GO", 110f, FontWeight.ExtraBold, Pal.accent, Modifier.align(Alignment.CenterHorizontally)) }
        Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Caption(if (lap.timing) "LAP ${lap.lapNumber}" else "LAP TIME")
                    LiveLapTimer(44f)
                }
                DeltaBadge(lap.liveDelta, 20f)
            }
            // The progress bar and ghost marker only appear while a lap is being timed.
            if (lap.timing) LapProgressBar(lap.lapProgress, lap.ghostProgress)
            Row {
                HeroStat("LAST", fmtLap(lap.lastLap), Modifier.weight(1f))
                HeroStat("BEST", fmtLap(lap.bestLap), Modifier.weight(1f), Pal.good)
                HeroStat("PREDICTED", fmtLap(lap.predictedLap), Modifier.weight(1f))
            }
        }
        // The notice stores a zero-based lap index, so it is shown plus one. The same index goes
        // back to the tracker when counting or dropping the lap.
        tr.shortLapNotice?.let { n ->
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BodyText("Lap ${n.lap + 1} looks short", 16f, FontWeight.Bold, Pal.warn)
                BodyText("About ${Units.dist(n.shortByM)} shorter than your other laps" +
                    if (n.autoDropped) ", so it isn't counted." else ".", 13f, color = Pal.dim)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SmallButton("Count it", Pal.good) { tr.keepFlaggedLap(n.lap) }
                    SmallButton("Drop it", Pal.bad, Color.White) { tr.dropFlaggedLap(n.lap) }
                }
            }
        }
        ActionBar()
        if (lap.laps.isNotEmpty()) SCard("This session", "Hold a lap to count it or throw it out.") {
            // Laps are drawn newest first, with a divider before every row except the first one
            // drawn. With 3 laps the order is 2, 1, 0, and dividers go before 1 and 0.
            for (i in lap.laps.indices.reversed()) { if (i < lap.laps.size - 1) SDivider(); LiveLapRow(i, lap.laps[i], lap.bestLap) }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable private fun LiveLapRow(i: Int, l: LapRecord, best: Double?) {
    var menu by remember { mutableStateOf(false) }
    val c = if (l.dropped) Pal.faint else Pal.text
    Box {
        // A tap does nothing, and a long press opens this row's menu.
        Row(Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = { menu = true })
            .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BodyText("Lap ${i + 1}", 15f, FontWeight.SemiBold, c, Modifier.weight(1f))
            if (l.flagged) CapText("SHORT", 10f, FontWeight.ExtraBold, Pal.warn)
            // DROPPED takes the place of BEST. A gap to the best lap is shown only for counted
            // laps that are not the best, and only once a best lap exists.
            if (l.dropped) CapText("DROPPED", 10f, FontWeight.ExtraBold, Pal.bad)
            else if (l.best) CapText("BEST", 10f, FontWeight.ExtraBold, Pal.good)
            else if (best != null) NumText(fmtDelta(l.seconds - best), 13f, color = Pal.dim)
            NumText(fmtLap(l.seconds), 17f, color = c)
        }
        // The single item's label and icon follow the lap's state. Tapping it flips the dropped
        // state through the tracker at this lap's zero-based index.
        PopMenu(menu, { menu = false }, listOf(MenuItem(if (l.dropped) "Count this lap" else "Don't count this lap",
            if (l.dropped) "checkmark.circle" else "xmark.circle", !l.dropped) { AppCore.tracker.toggleDropped(i) }))
    }
}

/** Tab 1 in ride mode: start and end a free ride, its live numbers, and the last ride saved. */
@Composable fun RideScreen() {
    AppCore.rev
    val tr = AppCore.tracker
    SettingsPage("Ride", showBack = false) {
        StatusHeroCard("road.lanes", Pal.accent, if (tr.sessionRunning) "Riding" else "Ready to ride", tr.status)
        RideStatsStrip()
        // The last-ride card appears only when the tracker has a saved ride. An empty ride name is
        // shown as "Ride", and tapping opens that session's page.
        tr.lastRide?.let { s ->
            SCard("Last ride") {
                SNavRow(s.name.ifEmpty { "Ride" }, "${Units.longDist(s.distanceM)} · ${fmtDuration(s.durationSeconds)}",
                    "clock.arrow.circlepath", Pal.accent) { Nav.push(Dest.Session(s.id)) }
            }
        }
    }
}
