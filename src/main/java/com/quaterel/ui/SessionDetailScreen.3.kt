package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Bus
import com.quaterel.core.FuelRange
import com.quaterel.core.Fx
import com.quaterel.core.Ruig
import com.quaterel.core.RuigReport
import com.quaterel.core.RiderStats
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.SetupInfo
import com.quaterel.core.Units
import com.quaterel.core.averageLap
import com.quaterel.core.cleanLaps
import com.quaterel.core.consistencyScore
import com.quaterel.core.fmtClock
import com.quaterel.core.fmtFuelUsed
import com.quaterel.core.fmtLap
import com.quaterel.core.idealLap
import com.quaterel.core.warmupLapCount

@Composable
fun SessionDetailScreen(session: Session) {
    var showDelete by remember { mutableStateOf(false) }
    var showSetup by remember { mutableStateOf(false) }
    // Remembered without a key, so the draft is taken from session.setup once and kept across
    // recompositions; a session with no setup gets an empty SetupInfo.
    val setupDraft by remember { mutableStateOf(session.setup ?: SetupInfo()) }

    Content(session) { showSetup = true }

    if (showDelete) {
        ConfirmAlert(
            "Delete this session?",
            {
                // The dialog flag is cleared before popping, so the alert is not shown again if
                // this screen recomposes.
                showDelete = false
                // Pop first so the screen never shows a deleted session, then delete
                // and re-evaluate the rider stats.
                Nav.pop()
                SessionStore.delete(session.id)
                RiderStats.evaluate()
                // Listeners are notified last, after the store and the rider stats are both
                // updated.
                Bus.changed()
            },
            destructive = true
        )
    }

    if (showSetup) {
        SetupSheet(setupDraft) {
            // The draft holder is a val and is never reassigned here, so whatever setupDraft holds
            // when the sheet's callback runs is what gets saved.
            val info = setupDraft
            // An empty setup is stored as no setup at all.
            SessionStore.update(session.copy(setup = if (info.isEmpty()) null else info))
            // Notify only after the updated session is in the store.
            Bus.changed()
            showSetup = false
        }
    }
}

@Composable
private fun Content(session: Session, onSetup: () -> Unit) {
    // Only counted laps feed the best-lap stats; average and consistency use cleanLaps of this
    // list.
    val counted = session.countedLaps.map { it.seconds }
    val ideal = idealLap(session.countedSectors)
    // May be null, which the CONSISTENCY card shows as "--".
    val score = consistencyScore(cleanLaps(counted))
    val distance = session.distanceM
    // Every lap's time, counted or not.
    val lapsForTrend = session.laps.map { it.seconds }
    val isRide = session.isRide()
    if (session.name.isNotEmpty() || !session.trackName.isNullOrEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Track first, then the date beneath it.
            if (!session.trackName.isNullOrEmpty()) {
                BodyText(
                    session.trackName ?: "",
                    size = 15f,
                    weight = FontWeight.Bold,
                    color = Pal.accent
                )
            }
            // The date line depends on the session name being non-empty, not on the track name.
            if (session.name.isNotEmpty()) {
                BodyText(
                    fmtDateTime(session.startMs),
                    size = 13f,
                    weight = FontWeight.Medium,
                    color = Pal.dim
                )
            }
        }
    }
    // Route map.
    MapView(session)
    // The report needs both recorded strikes and Ruig enabled; a null strike list shows nothing.
    session.ruigStrikes?.let { detections ->
        if (Ruig.enabled) {
            RuigReportCard(RuigReport.make(detections, rideSeconds(session), lapsForTrend), false)
        }
    }

    // A ride shows distance and speed stats; a lap session shows lap stats.
    if (isRide) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCard("DISTANCE", Units.longDist(distance), Pal.text, Modifier.weight(1f))
            StatCard("TIME", fmtClock(rideSeconds(session)), Pal.text, Modifier.weight(1f))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCard(topLabel(), Units.speedNumber(session.maxKmh).toString(), Pal.text, Modifier.weight(1f))
            StatCard("AVERAGE", Units.speed(rideAverageKmh(session)), Pal.text, Modifier.weight(1f))
            StatCard("CLIMB", Units.dist(session.ascentM), Pal.text, Modifier.weight(1f))
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCard("BEST", fmtLap(session.bestLap), Pal.good, Modifier.weight(1f))
            StatCard(
                "LAPS",
                if (session.countedLaps.size == session.laps.size) "${session.laps.size}" else "${session.countedLaps.size}/${session.laps.size}",
                Pal.text,
                Modifier.weight(1f)
            )
            StatCard(topLabel(), Units.speedNumber(session.maxKmh).toString(), Pal.text, Modifier.weight(1f))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCard("AVERAGE", fmtLap(averageLap(cleanLaps(counted))), Pal.text, Modifier.weight(1f))
            StatCard("CONSISTENCY", score?.toString() ?: "--", Pal.text, Modifier.weight(1f))
            StatCard("RIDE TIME", fmtClock(rideSeconds(session)), Pal.text, Modifier.weight(1f))
        }
    }
    // Estimated fuel used, shown only when there is an estimate and at least 100 m of distance.
    val usedFuel = FuelRange.usedLitres(distance)
    // The distance floor also applies to rides, so a ride under 100 m shows no fuel card even with
    // an estimate.
    if (usedFuel != null && distance >= 100) {
        StatCard("FUEL USED (ESTIMATE)", "~" + fmtFuelUsed(usedFuel), Sys.orange)
    }
    // Distance and warm-up laps for lap sessions with at least 100 m of distance.
    if (!isRide && distance >= 100) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCard("DISTANCE", Units.longDist(distance), Pal.text, Modifier.weight(1f))
            // Warm-ups are counted over every lap, dropped ones included.
            val warmups = warmupLapCount(lapsForTrend)
            // With no warm-ups the distance card has the row to itself.
            if (warmups > 0) StatCard("WARM-UP LAPS", "$warmups", Pal.text, Modifier.weight(1f))
        }
    }
    // Ideal lap from the counted sectors, against the best lap.
    val best = session.bestLap
    if (ideal != null && best != null) {
        Row(
            modifier = Modifier.card(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Caption("IDEAL LAP")
                NumText(
                    fmtLap(ideal), size = 30f, weight = FontWeight.Bold, color = Pal.good
                )
            }
            Spacer(Modifier.weight(1f))
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.End
            ) {
                Caption("TIME LEFT ON THE TABLE")
                // A gap of 0.005 s or less, including an ideal slower than the best, shows "none".
                // For example, best 62.40 and ideal 61.87 show "0.53 s".
                val gap = if (best - ideal > 0.005) String.format(
                    "%.2f", best - ideal
                ) + " s" else "none"
                NumText(
                    gap, size = 20f, weight = FontWeight.Bold, color = Pal.text
                )
            }
        }
    }
    // Jumps, shown when there were jumps or a g peak.
    if (session.jumps > 0 || session.peakG > 0) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCard("JUMPS", "${session.jumps}", Pal.text, Modifier.weight(1f))
            StatCard(
                "LONGEST AIR",
                String.format("%.1fs", session.longestAirSec),
                Pal.text,
                Modifier.weight(1f)
            )
            StatCard("PEAK", String.format("%.1fg", session.peakG), Pal.text, Modifier.weight(1f))
        }
    }
    // Lean and wheelies, shown only when any were recorded.
    if (session.maxLeanLeft > 0 || session.maxLeanRight > 0 || session.wheelieCount > 0) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCard(
                "LEAN L / R",
                "${session.maxLeanLeft.toInt()}° / ${session.maxLeanRight.toInt()}°",
                Pal.text,
                Modifier.weight(1f)
            )
            StatCard("WHEELIES", "${session.wheelieCount}", Pal.text, Modifier.weight(1f))
            StatCard(
                "LONGEST",
                if (session.longestWheelieSec > 0) String.format(
                    "%.1fs",
                    session.longestWheelieSec
                ) else "--",
                Pal.text,
                Modifier.weight(1f)
            )
        }
    }
    // Link to the corners and braking page, shown only when a lap has a recorded path.
    if (session.laps.any { it.path.size >= 2 }) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .cardSurface()
                .clip(Look.shape(22f))
                .clickable { Nav.push(Dest.Page("corners:${session.id}")) }
                .padding((14 * Look.padFactor()).dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Ico("arrow.triangle.turn.up.right.diamond.fill", 18.dp, Pal.accent)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                BodyText("Corners and braking", 16f, FontWeight.Bold, Color.White)
                BodyText(
                    "Corner speeds, braking points, straights",
                    12f,
                    FontWeight.Normal,
                    Pal.dim
                )
            }
            Ico("chevron.right", 13.dp, Pal.faint)
        }
    }
    // Weather at session time, when the session has it.
    session.weather?.let { c ->
        Row(
            modifier = Modifier.card(12),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Ico(c.icon, 17.dp, Pal.accent2)
            BodyText(
                c.summary,
                size = 15f,
                weight = FontWeight.SemiBold,
                color = Pal.text,
                modifier = Modifier.weight(1f)
            )
        }
    }

    // Lap analysis cards, lap sessions only.
    if (!isRide) {
        LapExplorerCard(session)
        LapCompareCard(session)
        ConsistencyHeatCard(session)
    }
    JumpGalleryCard(session)
    GTraceCard(session)
    ElevationCard(session)
    SetupCard(session, onSetup)
    // Lap list header with a hint.
    if (session.laps.isNotEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 4.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Caption("LAPS")
            Spacer(Modifier.weight(1f))
            BodyText(
                "Hold a lap to throw it out",
                size = 12f,
                weight = FontWeight.Normal,
                color = Pal.dim
            )
        }
    }
    // Laps, newest first.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The warm-ups are the first laps by index. For example, a count of 2 marks laps 1 and 2
        // in the list below.
        val warmups = warmupLapCount(lapsForTrend)
        // The list runs from the last index down to 0, while the label i + 1 keeps the recorded
        // lap number.
        for (i in session.laps.size - 1 downTo 0) {
            val lap = session.laps[i]
            // Long-press opens a menu to drop the lap or count it again.
            // The menu state is keyed by session id and lap index.
            var showMenu by remember(session.id, i) { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                LapRow(
                    lap = i + 1,
                    t = lap.seconds,
                    best = session.bestLap,
                    maxKmh = if (lap.maxKmh > 0) lap.maxKmh else null,
                    isWarmup = i < warmups,
                    dropped = lap.dropped,
                    flagged = lap.flagged,
                    onHold = { showMenu = true; Fx.haptic("medium") }
                )
                PopMenu(
                    open = showMenu, onDismiss = { showMenu = false },
                    items = listOf(
                        MenuItem(
                            if (lap.dropped) "Count this lap again" else "Don't count this lap",
                            if (lap.dropped) "arrow.uturn.backward.circle" else "xmark.circle"
                        ) { toggleDrop(session, i) }
                    )
                )
            }
        }
    }
}
