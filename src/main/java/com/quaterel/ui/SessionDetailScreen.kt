/*
 * Shows one saved session's detail page and a shareable summary card for it. SessionDetailScreen
 * loads the session by id from SessionStore, keeps the flags for its dialogs and sheets in local
 * Compose state, and hands the page body to Content. Every edit (star, rename, setup, delete,
 * dropping a lap) writes a new copy of the session through SessionStore and then calls
 * Bus.changed(). Dropping a lap also re-picks the best lap, updates the ghost lap and re-runs
 * RiderStats. RideCardScreen draws RideCardView into a GraphicsLayer, and the share button passes
 * that layer to shareRideCard.
 */
package com.quaterel.ui

import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Fx
import com.quaterel.core.GhostStore
import com.quaterel.core.RiderStats
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.Units
import java.text.DateFormat
import java.util.Date
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaterel.core.SetupInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.quaterel.core.FuelRange
import com.quaterel.core.Ruig
import com.quaterel.core.RuigReport
import com.quaterel.core.averageLap
import com.quaterel.core.cleanLaps
import com.quaterel.core.consistencyScore
import com.quaterel.core.fmtClock
import com.quaterel.core.fmtFuelUsed
import com.quaterel.core.fmtLap
import com.quaterel.core.idealLap
import com.quaterel.core.warmupLapCount
import com.quaterel.core.Cfg
import org.osmdroid.util.GeoPoint
import com.quaterel.core.profileStats
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import android.content.Context
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState

/**
 * Uses the device's default locale, with a medium date and a short time, and builds a new
 * formatter on each call.
 */
fun fmtDateTime(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

/**
 * Same as fmtDateTime but without the time, used on the ride card's header row.
 */
fun fmtDateOnly(ms: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ms))

/** Average speed while actually rolling (km/h); 0 when ride time is 5 s or less. */
private fun rideAverageKmh(s: Session): Double {
    // Example: 3000 m over 600 s of moving time gives 3000 / 600 × 3.6 = 18 km/h.
    val sec = rideSeconds(s)
    return if (sec > 5) s.distanceM / sec * 3.6 else 0.0
}

/** "TOP " followed by the upper-cased speed unit: caption above a ride's top-speed number. */
private fun topLabel(): String = "TOP ${Units.speedUnit().uppercase()}"

/**
 * Toggles a lap's dropped flag (thrown-out / keep), re-picks the fastest non-dropped lap,
 * persists, and feeds the ghost side-effects. For a ride, throwing a lap out still
 * re-picks the best lap but touches no ghost. Laps of the live session go through
 * the tracker's toggleDropped instead.
 */
private fun toggleDrop(s: Session, i: Int) {
    // A stale index, for example from a menu left open after the lap list shrank, returns without
    // changing anything.
    if (i !in s.laps.indices) return
    val tracker = AppCore.tracker
    // If the tracker's current lap state belongs to this session and holds index i, the change
    // goes to tracker.toggleDropped and none of the code below runs.
    if (tracker.lap.sessionId == s.id && i < tracker.lap.laps.size) {
        tracker.toggleDropped(i)
        return
    }
    // Keeps the lap as it was before the copy, so its old dropped flag, time and path can feed the
    // ghost calls below.
    val el = s.laps[i]
    val newDropped = !el.dropped
    var laps = s.laps.mapIndexed { idx, l -> if (idx == i) l.copy(dropped = newDropped) else l }
    // Finds the index of the fastest lap that is still counted; minByOrNull keeps the first of
    // equal times. Example: laps of 62.1, 60.4 and 61.0 s with the 60.4 dropped give index 2. If
    // every lap is dropped the result is null, and the next line clears best on all laps.
    val best = laps.withIndex().filter { !it.value.dropped }.minByOrNull { it.value.seconds }?.index
    laps = laps.mapIndexed { idx, l -> l.copy(best = idx == best) }
    SessionStore.update(s.copy(laps = laps))
    // Ghost bookkeeping runs only for real lap sessions, never for test sessions or rides.
    if (!s.test && !s.isRide) {
        if (!newDropped) {
            // A lap counted again is offered as a ghost only when its path has at least two
            // points; a lap thrown out is reported by its track and time. Either way the tracker
            // reloads its ghost afterwards.
            if (el.path.size > 1) GhostStore.offer(s.trackId, el.seconds, el.path)
        } else {
            GhostStore.lapThrownOut(s.trackId, el.seconds)
        }
        tracker.lap.loadGhost()
    }
    // The best lap may have changed, so rider-wide stats are evaluated again before listeners are
    // told.
    RiderStats.evaluate()
    Bus.changed()
    Fx.haptic("medium")
}

/** The full detail page for one ride: map, stats, star, name, setup and lap table. */
@Composable
fun SessionDetailScreen(id: String)
{
    // Reading AppCore.rev here makes the load below run again whenever rev or id changes.
    val rev = AppCore.rev
    // The dialog and sheet flags below are separate remembered states, so they keep their values
    // when the session is reloaded.
    val session = remember(rev, id) { SessionStore.load(id) }

    val renaming = remember { mutableStateOf(false) }
    val sharingCard = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    // Only a placeholder; the setup editor overwrites it with the session's own setup each time it
    // opens.
    val draft = remember { mutableStateOf(SetupInfo()) }

    // A missing session shows an empty page and returns before any dialog or sheet can be
    // composed.
    if (session == null)
    {
        // Ride not found
        InlinePage(title = "") {}
        return
    }

    // Title shows the name, or the date and time it started.
    val title = if (session.name.isNotEmpty()) session.name else fmtDateTime(session.startMs)

    // Trailing actions: a star toggle and a menu whose items only raise the flags for rename,
    // share card and delete.
    InlinePage(title = title, trailing = {
        // Star button toggles and saves immediately, no draft
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .clickable {
                    // Flips the flag on the session snapshot loaded for this composition and saves
                    // the whole copy.
                    SessionStore.update(session.copy(starred = !session.starred))
                    Bus.changed()
                    Fx.haptic("light")
                }
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        )
        {
            // The filled yellow star marks a starred ride; otherwise the outline star uses the
            // accent colour.
            Ico(name = if (session.starred) "star.fill" else "star", size = 20.dp,
                color = if (session.starred) Sys.yellow else Pal.accent)
            BodyText("Star", 14f, FontWeight.Bold, if (session.starred) Sys.yellow else Pal.accent, maxLines = 1)
        }

        MenuButton(items = listOf(
            MenuItem(title = "Rename", icon = "pencil") { renaming.value = true },
            MenuItem(title = "Share a ride card", icon = "photo.on.rectangle.angled") { sharingCard.value = true },
            MenuItem(title = "Delete", icon = "trash", destructive = true) { confirmDelete.value = true }
        ))
    })
    {
        // Opening the editor copies the session's setup into the draft first, so closing the sheet
        // without saving discards the draft and leaves the session unchanged.
        Content(session) {
            // Edit the setup the ride was actually tuned with, not the current one.
            draft.value = session.setup ?: SetupInfo()
            editing.value = true
        }
    }

    // The entered text is trimmed by saveRideName before it is saved.
    if (renaming.value)
    {
        InputDialog(
            title = "Rename",
            initial = session.name,
            placeholder = "Name",
            confirm = "Save",
            message = "For example \"Sunday arvo session\". Leave it empty to go back to the date.",
            onConfirm = { saveRideName(session, it) },
            onDismiss = { renaming.value = false }
        )
    }

    // Only raises the confirmation; nothing is deleted until onConfirm calls deleteRide.
    if (confirmDelete.value)
    {
        ConfirmDialog(
            title = "Delete this ride?",
            message = "Its laps, map and stats are removed for good.",
            confirm = "Delete ride",
            destructive = true,
            onConfirm = { deleteRide(session, confirmDelete) },
            onDismiss = { confirmDelete.value = false }
        )
    }

    // The ride card preview and its share button live inside this sheet.
    if (sharingCard.value)
    {
        Sheet(title = "Ride card", onDismiss = { sharingCard.value = false }, done = "Done",
            onDone = { sharingCard.value = false })
        {
            RideCardScreen(session)
        }
    }

    // The editor works only on the draft; Save hands the draft to saveSetup.
    if (editing.value)
    {
        Sheet(title = "Setup & notes", onDismiss = { editing.value = false }, done = "Save",
            onDone = { saveSetup(session, draft, editing) })
        {
            SetupEditorContent(setup = draft.value, showHero = false) { draft.value = it }
        }
    }
}

/**
 * Closes the dialog first, before the page is popped and the session deleted.
 */
private fun deleteRide(session: Session, confirmDelete: MutableState<Boolean>) {
    confirmDelete.value = false
    // Pop first so the screen never shows a deleted session, then delete
    // and re-evaluate the rider stats.
    Nav.pop()
    SessionStore.delete(session.id)
    RiderStats.evaluate()
    Bus.changed()
}

private fun saveSetup(session: Session, draft: MutableState<SetupInfo>, editing: MutableState<Boolean>) {
    val info = draft.value
    // An empty setup is stored as no setup at all.
    SessionStore.update(session.copy(setup = if (info.isEmpty) null else info))
    Bus.changed()
    editing.value = false
}

// An empty name goes back to showing the date.
private fun saveRideName(session: Session, name: String) {
    // Trimming turns a name of only spaces into an empty one, and an empty name makes the title
    // fall back to the start date.
    SessionStore.update(session.copy(name = name.trim()))
    Bus.changed()
}

/** Moving time in seconds, or the whole session when no moving time was saved. */
private fun rideSeconds(s: Session): Double = if (s.movingSeconds > 0) s.movingSeconds else s.durationSeconds

/** The summary, map, stats and lap table of a ride. */
@Composable
private fun Content(session: Session, onSetup: () -> Unit) {
    // Times of the counted laps only; the average and consistency figures below are built from
    // these.
    val counted = session.countedLaps.map { it.seconds }
    val ideal = idealLap(session.countedSectors)
    // consistencyScore can return null, which shows as "--" in the stat row.
    val score = consistencyScore(cleanLaps(counted))
    val distance = session.distanceM
    // Every lap's time, counted or not.
    val lapsForTrend = session.laps.map { it.seconds }
    val isRide = session.isRide
    // The header appears only when there is a name or a track.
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
            // The date appears here only when a custom name is set, because without one the page
            // title is already the date.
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
    // The report is built only when the session has strike data and Ruig is switched on. It gets
    // the ride time and every lap's time, dropped laps included.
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
            // The number alone is shown, since topLabel already carries the unit.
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
            // Example: 8 counted laps out of 10 read "8/10"; when all 10 count, only "10" is
            // shown.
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
            // Uses the same clean counted laps as the consistency score next to it.
            StatCard("AVERAGE", fmtLap(averageLap(cleanLaps(counted))), Pal.text, Modifier.weight(1f))
            StatCard("CONSISTENCY", score?.toString() ?: "--", Pal.text, Modifier.weight(1f))
            StatCard("RIDE TIME", fmtClock(rideSeconds(session)), Pal.text, Modifier.weight(1f))
        }
    }
    // Estimated fuel used, shown only when there is an estimate and at least 100 m of distance.
    val usedFuel = FuelRange.usedLitres(distance)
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
            // The warm-up count comes from all laps, so it matches the warm-up marks on the lap
            // list below.
            val warmups = warmupLapCount(lapsForTrend)
            if (warmups > 0) StatCard("WARM-UP LAPS", "$warmups", Pal.text, Modifier.weight(1f))
        }
    }
    // Ideal lap from the counted sectors, against the best lap.
    val best = session.bestLap
    // The card needs both an ideal lap from the counted sectors and a best lap.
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
                // Gaps of 0.005 s or less read "none". Example: best 61.234 and ideal 60.980 give
                // 0.254, shown as "0.25 s". The format uses the default locale, so the decimal
                // mark can be a comma.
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
            // The longest air time and the g peak are shown with one decimal.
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
            // toInt cuts off the fraction, so a lean of 42.7 is shown as 42°.
            StatCard(
                "LEAN L / R",
                "${session.maxLeanLeft.toInt()}° / ${session.maxLeanRight.toInt()}°",
                Pal.text,
                Modifier.weight(1f)
            )
            StatCard("WHEELIES", "${session.wheelieCount}", Pal.text, Modifier.weight(1f))
            // Shows "--" when no wheelie duration was recorded.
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
        // Goes to the corners page with the route "corners:" followed by the session id.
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
            // Icon and summary text both come from the session's saved weather.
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
        // These three cards deal with laps, so they are left out for rides.
        LapExplorerCard(session)
        LapCompareCard(session)
        ConsistencyHeatCard(session)
    }
    // These four cards are composed for both rides and lap sessions.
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
        val warmups = warmupLapCount(lapsForTrend)
        // Walks from the last index down so the newest lap is on top, while lap numbers stay i + 1
        // in recorded order.
        for (i in session.laps.size - 1 downTo 0) {
            val lap = session.laps[i]
            // Long-press opens a menu to drop the lap or count it again.
            // The menu state is keyed by session id and lap index.
            var showMenu by remember(session.id, i) { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                // Laps whose index is below the warm-up count are marked. Example: a count of 2
                // marks laps 1 and 2. A max speed of zero or less is passed as null.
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
                // The menu's label and icon follow the lap's current dropped flag, and choosing it
                // calls toggleDrop with this session snapshot and the lap's index.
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

@Composable
private fun MapView(session: Session) {
    // A route needs at least two points to be drawn.
    if (session.route.size < 2) return
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Converts the stored route points to osmdroid GeoPoints for the map.
        val pts = session.route.map { GeoPoint(it.lat, it.lon) }
        // Route overlays are drawn 4 dp wide, scaled by screen density, and coloured against
        // Cfg.gaugeMax. The legend below uses the same maximum, so its colours match the line.
        SatMap(pts, height = 300.dp, padDp = 22.dp, configure = { mv, density ->
            routeOverlays(session.route, density * 4f, Cfg.gaugeMax).forEach { mv.overlays.add(it) }
        })
        Box(modifier = Modifier.padding(horizontal = 4.dp), contentAlignment = Alignment.TopStart) {
            SpeedLegend(Cfg.gaugeMax)
        }
    }
}

@Composable
private fun ElevationCard(session: Session) {
    // Without profile stats the whole card is left out.
    val es = profileStats(session.profile) ?: return
    Column(
        Modifier.card(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Caption("ELEVATION (BEST LAP)")
            Spacer(Modifier.weight(1f))
            BodyText(
                "Climb ${Units.dist(es.climb)}  ·  Range ${Units.dist(es.range)}",
                size = 13f,
                weight = FontWeight.SemiBold,
                color = Pal.dim,
                maxLines = 1
            )
        }
        ElevationChart(session.profile)
    }
}

@Composable
private fun SetupCard(session: Session, onClick: () -> Unit) {
    Column(
        Modifier.card(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Caption("SETUP & NOTES")
            Spacer(Modifier.weight(1f))
            BodyText(
                "Edit",
                size = 15f,
                weight = FontWeight.Bold,
                color = Pal.accent,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onClick)
            )
        }
        // The summary text comes from SetupInfo.summary, which is also given a null setup when the
        // session has none.
        BodyText(
            SetupInfo.summary(session.setup),
            size = 15f,
            weight = FontWeight.Normal,
            color = Pal.text
        )
        // Notes come from the saved setup; a missing setup or empty notes adds no text.
        val notes = session.setup?.notes.orEmpty()
        if (notes.isNotEmpty()) BodyText(notes, size = 15f, weight = FontWeight.Normal, color = Pal.dim)
    }
}

// Summary card for a ride or lap session: title, track, headline figures and route preview.
@Composable
fun RideCardView(session: Session, showMap: Boolean, riderLine: String) {
    // The title uses the custom name, then "Ride" for rides, then the track name, then "Lap
    // session".
    val name = if (session.name.isNotEmpty()) session.name
        else if (session.isRide) "Ride" else session.trackName ?: "Lap session"
    // Don't repeat the track when it's already the title.
    val trackName = if (session.name.isNotEmpty() && !session.isRide) session.trackName else null
    // Both kinds get four stats. For lap sessions the last one is the consistency score, or the
    // ride time when the score is null.
    val stats: List<Pair<String, String>> = if (session.isRide) listOf(
        "DISTANCE" to Units.longDist(session.distanceM),
        "TIME" to fmtClock(rideSeconds(session)),
        "TOP SPEED" to Units.speed(session.maxKmh),
        "CLIMB" to Units.dist(session.ascentM),
    ) else listOf(
        "BEST LAP" to fmtLap(session.bestLap),
        "LAPS" to "${session.countedLaps.size}",
        "TOP SPEED" to Units.speed(session.maxKmh),
        consistencyScore(cleanLaps(session.countedLaps.map { it.seconds }))
            ?.let { "CONSISTENCY" to "$it" }
            ?: ("RIDE TIME" to fmtClock(rideSeconds(session))),
    )
    // Captured once so the drawBehind lambda and the border use the same colour.
    val accent = Pal.accent
    Column(
        Modifier
            .width(340.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.verticalGradient(listOf(Pal.bgTop, Pal.bg)))
            .drawBehind {
                // Adds a soft accent glow centred on the card's top-right corner, fading out over
                // a 320 dp radius.
                drawRect(
                    Brush.radialGradient(
                        listOf(accent.copy(alpha = 0.25f), Color.Transparent),
                        center = Offset(size.width, 0f),
                        radius = 320.dp.toPx(),
                    )
                )
            }
            .border(1.5.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(26.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CapText("QUATEREL", 13f, FontWeight.ExtraBold, accent, 2f)
            Spacer(Modifier.weight(1f))
            BodyText(fmtDateOnly(session.startMs), 13f, weight = FontWeight.SemiBold, color = Pal.dim)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BodyText(name, 26f, weight = FontWeight.ExtraBold, color = Color.White, maxLines = 2)
            if (!trackName.isNullOrEmpty()) {
                BodyText(trackName, 14f, weight = FontWeight.SemiBold, color = accent)
            }
        }
        // Needs more than two route points; even with showMap on, a shorter route shows no shape.
        if (showMap && session.route.size > 2) {
            RouteShape(routeSample(session.route), showStart = session.isRide, modifier = Modifier.fillMaxWidth().height(170.dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Lays stats out two per row, and a missing second cell is skipped. With four stats
            // this makes two full rows.
            for (r in stats.indices step 2) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    for (c in r..r + 1) {
                        if (c < stats.size) {
                            Column(
                                Modifier.weight(1f).background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp)).padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Caption(stats[c].first)
                                NumText(stats[c].second, 24f, weight = FontWeight.ExtraBold, color = Color.White, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
        if (riderLine.isNotEmpty()) BodyText(riderLine, 13f, weight = FontWeight.Bold, color = Pal.dim)
    }
}

@Composable
fun RideCardScreen(session: Session) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Start based on session type
    val showMap = remember(session.id) { mutableStateOf(!session.isRide) }

    // Holds the drawn card so that sharing can export exactly what is on screen.
    val cardLayer = rememberGraphicsLayer()

    // Rider identity shown on the card.
    val riderLine = listOf(Cfg.riderName, Cfg.riderBike)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString("  ·  ")

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier.drawWithContent {
                cardLayer.record {
                    this@drawWithContent.drawContent()
                }
                drawLayer(cardLayer)
            },
            contentAlignment = Alignment.TopStart,
        ) {
            RideCardView(
                session = session,
                showMap = showMap.value,
                riderLine = riderLine,
            )
        }
    }

    // Toggling here changes showMap, which redraws the card and therefore what gets captured.
    SCard(
        footer = "The route shows the shape of where you rode. Switch it off before sharing if you'd rather keep that to yourself.",
    ) {
        SettingToggle(
            title = "Show the route",
            icon = "map.fill",
            tint = Sys.teal,
            on = showMap.value,
            onChange = { showMap.value = it },
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(Look.shape(16f))
            .background(
                Brush.verticalGradient(
                    listOf(Pal.accent, Pal.accent.copy(alpha = 0.82f))
                ),
                Look.shape(16f),
            )
            .clickable { shareRideCard(scope, cardLayer, context) },
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ico("square.and.arrow.up", 17.dp, Color.Black)
        BodyText("Share the card", 17f, FontWeight.ExtraBold, Color.Black)
    }
}

private fun shareRideCard(scope: CoroutineScope, cardLayer: GraphicsLayer, context: Context) {
    // The scope belongs to the composition, so leaving the screen cancels a pending share.
    // Returns before the capture finishes; ShareRideCard.kt renders the layer and shares the PNG.
    scope.launch { shareRideCard(cardLayer, context) }
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSetupInfo(state: MutableState<SetupInfo>, value: SetupInfo) {
    state.value = value
}
