/*
 * Builds the coaching screen: it takes stored sessions, keeps the rides Coach.lapRides accepts,
 * and coaches one of them. The ride shown is the one picked in the menu, or the first ride in the
 * list when nothing matching is picked. For that ride it loads the full session and computes tips
 * once per ride id. It then shows headline stats, a focus tip and the full tip list, each tip
 * drawn by TipRow with a colour chosen by tipColor from its kind.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.quaterel.core.Coach
import com.quaterel.core.CoachTip
import com.quaterel.core.RiderStats
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.TipKind
import com.quaterel.core.cleanLaps
import com.quaterel.core.consistencyScore
import com.quaterel.core.fmtLap

private fun tipColor(k: TipKind): Color = when (k) {
    TipKind.GOOD -> Pal.good
    TipKind.WATCH -> Sys.orange
    TipKind.IDEA -> Pal.accent
}

@Composable
private fun TipRow(tip: CoachTip) {
    SRow(null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A tinted circle holds the icon, using the same kind colour at 15% alpha.
            Box(
                Modifier.size(34.dp).background(tipColor(tip.kind).copy(alpha = 0.15f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Ico(tip.icon, 16.dp, tipColor(tip.kind))
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                BodyText(tip.title, 16f, FontWeight.Bold, Pal.text, maxLines = 3)
                BodyText(tip.detail, 13f, FontWeight.Normal, Pal.dim, maxLines = 12)
            }
        }
    }
}

@Composable
fun CoachScreen() {
    // The value is discarded; the read is kept so this composable depends on AppCore.rev.
    AppCore.rev
    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { RiderStats.openedCoach() }
    val all = SessionStore.list()
    val rides = Coach.lapRides(all)
    // An empty string means "Latest", which resolves to the first ride in the list.
    var pick by remember { mutableStateOf("") }
    // If pick names a ride no longer in rides, this falls back to rides.first(), the same as
    // "Latest".
    val chosen = rides.firstOrNull { it.id == pick } ?: rides.firstOrNull()
    SettingsPage(
        title = "Coaching tips",
    ) {
        StatusHeroCard(
            "figure.mind.and.body", Pal.accent,
            "Coaching tips", "Tips from your own laps. Nothing leaves your phone.",
        )
        // With no ride to coach, only the header and a card asking for laps are shown.
        if (chosen == null) {
            SCard(content = coachNeedMoreLaps)
            return@SettingsPage
        }
        // Remembered per ride id so the load runs only when the choice changes; if load returns
        // null, the list entry is used instead.
        val session = remember(chosen.id) { SessionStore.load(chosen.id) ?: chosen }
        val tips = remember(chosen.id) { Coach.tips(session, all) }
        // The picker appears only when there is more than one ride to choose from.
        if (rides.size > 1) {
            SCard(null, "Pick any ride with 3 or more laps.") {
                // Options are "Latest" plus at most 12 rides, so with 20 rides there are 13
                // entries and the first ride is listed twice.
                SettingMenu(
                    "Ride", null, "calendar", Sys.blue,
                    // Fall back to "Latest" when the picked ride is no longer in the list
                    if (rides.any { it.id == pick }) pick else "",
                    listOf("" to ("Latest: " + label(rides.first())))
                        + rides.take(12).map { it.id to label(it) },
                ) { pick = it }
            }
        }
        val bestLap = session.bestLap
        // The stats row is skipped entirely for a session with no best lap.
        if (bestLap != null) {
            Row(
                modifier = Modifier.fillMaxWidth().cardSurface().padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HeroStat("BEST LAP", fmtLap(bestLap), Modifier.weight(1f), Pal.accent)
                HeroStat("LAPS", session.countedLaps.size.toString(), Modifier.weight(1f))
                // Shows "--" when consistencyScore returns null for the cleaned lap times.
                HeroStat(
                    "CONSISTENCY",
                    consistencyScore(cleanLaps(session.countedLaps.map { it.seconds }))?.toString() ?: "--",
                    Modifier.weight(1f),
                )
            }
        }
        // The focus is the first non-GOOD tip in Coach's order, and it is repeated in the full
        // list below.
        val focus = tips.firstOrNull { it.kind != TipKind.GOOD }
        if (focus != null) {
            SCard("Focus for next ride") { TipRow(focus) }
        }
        // The stats and focus card above stay visible, and the empty-state card ends the page.
        if (tips.isEmpty()) {
            SCard(content = coachNothingStandsOut)
            return@SettingsPage
        }
        SCard(
            "All tips for this ride",
            "Rules of thumb worked out from your laps, sectors and sensors. They're no replacement for a real coach.",
        ) {
            // Dividers go between tips only, never before the first.
            tips.forEachIndexed { index, tip ->
                if (index > 0) SDivider()
                TipRow(tip)
            }
        }
    }
}

/**
 * Adds " · track" only when trackName is non-null; otherwise the label is just the date.
 */
private fun label(session: Session): String =
    fmtDateOnly(session.startMs) + (session.trackName?.let { " · $it" } ?: "")
