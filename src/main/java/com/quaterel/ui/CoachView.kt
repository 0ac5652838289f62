/*
 * Shows a live coach screen that lists every rider in the current group as a tappable card, sorted
 * by best lap, last lap or number of logged laps. Once a second a loop passes the group's riders
 * to CoachLog.record, refreshes the shared clock value and bumps a counter, so the cards recount
 * silence and redraw their lap lists. Sort choice, expanded cards and the clear dialog live in
 * remembered state, and the sort is also written to CoachPrefs. RiderCoachCard turns one
 * RiderStatus into badges, deltas and warnings, and uses Stat for each labelled figure.
 */
package com.quaterel.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.RiderStatus
import com.quaterel.core.Units
import com.quaterel.core.fmtDelta
import com.quaterel.core.fmtLap
import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * The coach view: every rider in the group as a card with live status, plus the laps logged
 * while this screen is open.
 */

@Composable
fun CoachViewScreen() {
    // Read so that this screen follows app revisions.
    AppCore.rev
    val group = AppCore.group
    // Starts from the saved sort key, so the screen reopens with the last chosen order.
    var sort by remember { mutableStateOf(CoachPrefs.sort) }
    // Holds the ids of cards that are open, so several cards can be expanded at once.
    var expanded by remember { mutableStateOf(setOf<String>()) }
    var confirmClear by remember { mutableStateOf(false) }
    var now by remember { mutableLongStateOf(Clock.now()) }
    var logRev by remember { mutableLongStateOf(0L) }

    // Keep the screen on while this view is shown.
    val view = LocalView.current
    // Clears the keep-screen-on flag when the screen leaves composition, so it never outlives this
    // view.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Once a second: log laps from the group's riders and refresh the clock.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled, which happens when this screen leaves
        // composition.
        while (true) {
            CoachLog.record(group.riders)
            now = Clock.now()
            logRev++
            delay(1000)
        }
    }

    val riders = group.riders
    // The lowest best lap across the group, or null while no rider has a best lap; each card
    // measures its gap against it.
    val leaderBest = riders.mapNotNull { it.bestLap }.minOrNull()
    // The comparator is built once but reads sort through its state on every comparison, so a new
    // segment choice applies on the next sort. Each branch falls back to the rider name, which
    // keeps the order stable between recompositions.
    val comparator = remember {
        Comparator<RiderStatus> { a, b ->
            when (sort) {
                "last" -> order(a.lastLap, b.lastLap).let { if (it != 0) it else a.name.compareTo(b.name) }
                "laps" -> (CoachLog.laps[b.id]?.size ?: 0).compareTo(CoachLog.laps[a.id]?.size ?: 0).let { if (it != 0) it else a.name.compareTo(b.name) }
                else -> order(a.bestLap, b.bestLap).let { if (it != 0) it else a.name.compareTo(b.name) }
            }
        }
    }
    // With "laps" selected, b's count is compared to a's, so the most laps come first; a rider
    // with nothing logged counts as 0.
    val sorted = riders.sortedWith(comparator)

    SettingsPage("Coach view", scroll = true, trailing = {
        MenuButton(items = listOf(
            MenuItem(if (Cfg.spectator) "Share my position again" else "Hide me (just watching)",
                icon = if (Cfg.spectator) "eye" else "eye.slash") {
                // Flips hiding on or off and then tells AppCore that settings changed.
                Cfg.spectator = !Cfg.spectator
                AppCore.settingsChanged()
            },
            MenuItem("Clear lap history", icon = "trash", destructive = true) { confirmClear = true }
        ))
    }) {
        when {
            // Without the group switched on, this shows setup help instead of the rider list.
            !Cfg.groupOn -> Column(Modifier.card(22), Arrangement.spacedBy(14.dp), Alignment.CenterHorizontally) {
                Ico("list.bullet.clipboard.fill", 40.dp, Sys.orange)
                BodyText("Watch your riders' laps live", 20f, FontWeight.ExtraBold, align = TextAlign.Center)
                BodyText("Join the same rider group code as your riders. You'll see each one's lap times, gaps," +
                    " speed and battery here, without sharing your own position.",
                    14f, FontWeight.Medium, Pal.dim, align = TextAlign.Center)
                BigButton("Set up the rider group", Pal.accent) { Nav.push(Dest.Group) }
                BodyText(if (Cfg.spectator) "You'll be hidden" else "Hide me while I watch", 15f, FontWeight.SemiBold,
                    Pal.accent, Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !Cfg.spectator) {
                            Cfg.spectator = true
                            AppCore.settingsChanged()
                        }
                        .padding(4.dp))
            }
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Picks the singular label only for exactly one rider, so 0 shows "0 RIDERS".
                    Chip("${riders.size} ${if (riders.size == 1) "RIDER" else "RIDERS"}", Pal.good)
                    if (Cfg.spectator) Chip("YOU'RE HIDDEN", Sys.purple)
                    Spacer(Modifier.weight(1f))
                    if (leaderBest != null) Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                        Caption("FASTEST")
                        NumText(fmtLap(leaderBest), size = 18f, weight = FontWeight.Bold, color = Pal.good)
                    }
                }
                Segmented(listOf("best" to "Best lap", "last" to "Last lap", "laps" to "Most laps"), sort) {
                    sort = it
                    // Stores the choice in CoachPrefs as well as local state, so it persists past
                    // this screen.
                    CoachPrefs.sort = it
                }
                // The row of chips and the sort control stay visible above this placeholder when
                // the group is empty.
                if (riders.isEmpty()) {
                    Column(Modifier.card(24), Arrangement.spacedBy(10.dp), Alignment.CenterHorizontally) {
                        BodyText("Waiting for riders", 17f, FontWeight.Bold)
                        BodyText("Riders show up here once they're on the same group code with the Rider group switched on.",
                            14f, FontWeight.Medium, Pal.dim, align = TextAlign.Center)
                    }
                }
                // Reading logRev recomposes the list each second so the lap lists pick up new laps.
                logRev
                sorted.forEachIndexed { index, status ->
                    val laps = CoachLog.laps[status.id]?.toList() ?: emptyList()
                    RiderCoachCard(index + 1, status, now, leaderBest, laps, status.id in expanded) {
                        // Tapping a card toggles its id in or out of the expanded set.
                        expanded = if (status.id in expanded) expanded - status.id else expanded + status.id
                    }
                }
            }
        }
    }

    // The confirm handler clears CoachLog and closes the dialog, while the dismiss handler only
    // closes it.
    if (confirmClear) ConfirmDialog(
        "Clear the laps logged on this screen?", "Riders' best laps stay. This only clears the lap-by-lap list.",
        "Clear", destructive = true,
        onConfirm = { CoachLog.clear(); confirmClear = false },
        onDismiss = { confirmClear = false }
    )
}

/**
 * Sorts nulls last and known times ascending: order(62.1, null) is -1, so a rider with a lap comes
 * before one without.
 */
private fun order(a: Double?, b: Double?): Int =
    if (a != null && b != null) a.compareTo(b) else if (a != null) -1 else if (b != null) 1 else 0

@Composable
private fun RiderCoachCard(
    rank: Int, status: RiderStatus, nowMs: Long, leaderBest: Double?,
    laps: List<CoachLog.Lap>, expanded: Boolean, onClick: () -> Unit
) {
    // Seconds since the rider's last update, measured against the clock tick passed in; 20 s of
    // silence gives 20.0 and the chip "NO SIGNAL 20s".
    val silence = (nowMs - status.updatedMs) / 1000.0
    val noSignal = silence > 15
    // A stale rider counts as no signal, never as stopped; under 3 km/h counts as stopped only
    // while updates still arrive.
    val stopped = !noSignal && status.kmh < 3.0
    // True only when both laps exist and are equal; it outlines the card in green and marks the
    // last lap as the best.
    val isBest = status.lastLap != null && status.lastLap == status.bestLap
    val shape = RoundedCornerShape(Look.radius(18f).dp)
    Column(
        Modifier.fillMaxWidth()
            .cardSurface(18f)
            .border(1.2.dp, if (isBest) Pal.good.copy(alpha = 0.5f) else Color.Transparent, shape)
            .clip(shape)
            .clickable(onClick = onClick)
            .animateContentSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The rank turns yellow only for first place with a best lap, so a leader with no lap
            // stays dim.
            NumText(rank.toString(), 22f, FontWeight.ExtraBold, if (rank == 1 && status.bestLap != null) Sys.yellow else Pal.dim, Modifier.width(30.dp), TextAlign.Center)
            Box(Modifier.size(12.dp).background(hexColor(status.color ?: "22D3EE"), CircleShape))
            Column(Modifier.weight(1f)) {
                BodyText(status.name.ifEmpty { "Rider" }, 18f, FontWeight.ExtraBold, maxLines = 1)
                // Shows lap 1 while the lap number is unknown, and appends the bike only when one
                // is set.
                BodyText("Lap ${status.lapNo ?: 1}" + (status.bike?.let { " · $it" } ?: ""),
                    12f, FontWeight.Normal, Pal.dim, maxLines = 1)
            }
            when {
                noSignal -> Chip("NO SIGNAL ${silence.toInt()}s", Pal.bad)
                stopped -> Chip("STOPPED", Sys.orange)
                else -> NumText(Units.speed(status.kmh), 20f, FontWeight.Bold)
            }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Set only when the last lap differs from the best: last 63.4 and best 62.1 give 1.3,
            // shown in the bad colour. When they are equal, "BEST" shows instead.
            val lastDelta = status.lastLap?.let { last -> status.bestLap?.takeIf { it != last }?.let { last - it } }
            Stat("LAST", fmtLap(status.lastLap), if (isBest) Pal.good else Pal.text,
                lastDelta?.let { fmtDelta(it) } ?: if (isBest) "BEST" else null,
                if (isBest) Pal.good else Pal.bad, Modifier.weight(1f))
            // The best lap's gap to the group's fastest, or "FASTEST" for the rider who holds it;
            // null when either time is missing.
            val bestDelta = when {
                status.bestLap == null || leaderBest == null -> null
                else -> if (status.bestLap == leaderBest) "FASTEST" else fmtDelta(status.bestLap - leaderBest)
            }
            Stat("BEST", fmtLap(status.bestLap), Pal.good, bestDelta, Pal.dim, Modifier.weight(1f))
            Stat("ON LAP", status.sinceLine?.let { fmtLap(it) } ?: "-:--.--", Pal.text, null, Pal.dim, Modifier.weight(1f))
        }
        // Only an explicit false for crash detection shows the warning; a missing battery counts
        // as 100 and shows nothing.
        if (status.crashOn == false || (status.battery ?: 100) <= 20) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                if (status.crashOn == false) Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Ico("exclamationmark.shield.fill", 13.dp, Sys.orange)
                    BodyText("Crash detection off", 13f, FontWeight.SemiBold, Sys.orange)
                }
                status.battery?.takeIf { it <= 20 }?.let { battery ->
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Ico("battery.25percent", 13.dp, Pal.bad)
                        BodyText("$battery% battery", 13f, FontWeight.SemiBold, Pal.bad)
                    }
                }
            }
        }
        if (expanded) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.1f)))
            if (laps.isEmpty()) {
                BodyText("Laps show here as they finish them while this screen is open.",
                    13f, FontWeight.Normal, Pal.dim)
            } else {
                // Fastest and slowest are taken only from laps logged on this screen, and they
                // scale the bars below.
                val slowest = laps.maxOf { it.time }
                val fastest = laps.minOf { it.time }
                // Newest lap first.
                laps.withIndex().reversed().forEach { (index, lap) ->
                    val isFastest = lap.time == status.bestLap || lap.time == fastest
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Numbers follow log order, so the newest lap shows at the top with the
                        // highest number.
                        NumText((index + 1).toString(), 14f, FontWeight.Bold, Pal.dim, Modifier.width(22.dp),
                            TextAlign.End)
                        NumText(fmtLap(lap.time), 16f, FontWeight.SemiBold, if (isFastest) Pal.good else Pal.text,
                            Modifier.width(84.dp))
                        // The 0.01 floor stops a divide by zero when all laps are equal, as with a
                        // single lap, whose fill then comes out at 1.0.
                        val spread = max(slowest - fastest, 0.01)
                        // Fill runs from 1.0 for the fastest lap down to 0.25 for the slowest:
                        // laps 60, 62 and 64 s give 1.0, 0.625 and 0.25.
                        val fill = (0.25 + 0.75 * (1 - (lap.time - fastest) / spread)).toFloat()
                        val barColor = if (isFastest) Pal.good else Pal.accent.copy(alpha = 0.6f)
                        Canvas(Modifier.weight(1f).height(16.dp)) {
                            val half = size.height / 2
                            val r = 4.dp.toPx()
                            // Draws an 8 dp bar centred on the 16 dp row, starting 4 dp above the
                            // middle, with its width scaled by fill.
                            drawRoundRect(
                                barColor, Offset(0f, half - r), Size(size.width * fill, 8.dp.toPx()),
                                CornerRadius(r)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks a caption, a large value and an optional sub line, so the three columns in a card line
 * up.
 */
@Composable
private fun Stat(label: String, value: String, valueColor: Color, sub: String?, subColor: Color, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Caption(label)
        NumText(value, 22f, FontWeight.Bold, valueColor)
        // A blank line holds the space when there is no sub text.
        BodyText(sub ?: " ", 12f, FontWeight.Bold, subColor)
    }
}
