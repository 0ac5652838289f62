/*
 * Builds the speed screen's live parts: the lap timer and delta badges, ride and session controls,
 * the moto race bar, the tip card, and the grid of configurable widget boxes with each box's
 * content. Nothing here holds state except dialog and message flags. Every value is read from
 * AppCore.tracker and its lap, AppCore.group, Cfg and the other singletons. Composables that show
 * live data first read AppCore.rev so they recompose when the app's revision changes, and ticking
 * clocks come from nowWhile, which polls Clock.now() only while its flag is true. Where a button
 * here changes state directly, Bus.changed() is called afterwards.
 */
package com.quaterel.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.app.NowPlaying
import com.quaterel.core.AttitudeTracker
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.DeviceMonitor
import com.quaterel.core.FuelWatch
import com.quaterel.core.MotoRace
import com.quaterel.core.RidingTips
import com.quaterel.core.Units
import com.quaterel.core.cardinal
import com.quaterel.core.fmtClock
import com.quaterel.core.fmtDelta
import com.quaterel.core.fmtHoursLeft
import com.quaterel.core.fmtLap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** Clock.now(), refreshed every [ms] while [on]. */
@Composable
internal fun nowWhile(on: Boolean, ms: Long): Long =
    produceState(Clock.now(), on) { value = Clock.now(); while (on) { delay(ms); value = Clock.now() } }.value

/** The lap in progress, ticking; a dim zero until timing starts. */
@Composable fun LiveLapTimer(size: Float) {
    // A bare read of the revision subscribes this timer to app changes, so it notices when a lap
    // starts or stops.
    AppCore.rev
    val lap = AppCore.tracker.lap
    // The clock ticks every 100 ms only while lap.timing is true, and otherwise holds its last
    // value; a null result means no lap has started, so the timer shows a dim 0 and any negative
    // value is clamped to 0.
    val t = lap.lapElapsed(nowWhile(lap.timing, 100))
    NumText(fmtLap(t?.coerceAtLeast(0.0) ?: 0.0), size, FontWeight.ExtraBold, if (t == null) Pal.dim else Pal.text)
}

/** Gap to the best lap: green when ahead (negative), red when behind, "--" without one. */
@Composable fun DeltaBadge(delta: Double?, size: Float) {
    // A delta of exactly 0 counts as ahead and shows green; for example -0.42 is green, 0.31 is
    // red and null is dim.
    val c = if (delta == null) Pal.dim else if (delta <= 0) Pal.good else Pal.bad
    // The pill's padding grows with the text: at size 22.4 (a big of 28 times 0.8) it is about
    // 11.2 dp across and 2.7 dp tall.
    NumText(fmtDelta(delta), size, FontWeight.ExtraBold, c, Modifier.background(c.copy(alpha = 0.15f), CircleShape)
        .padding(horizontal = (size * 0.5f).dp, vertical = (size * 0.12f).dp))
}

/** Start ride / End ride, [size] dp tall; ending asks first, then saves through AppCore. */
@Composable fun RideButton(size: Int) {
    AppCore.rev
    val tr = AppCore.tracker
    val on = tr.sessionRunning
    // Whether the end-ride confirmation is showing; starting a ride needs no confirmation, only
    // ending one.
    var ask by remember { mutableStateOf(false) }
    BigButton(if (on) "End ride" else "Start ride", if (on) Pal.bad else Pal.good, Modifier.height(size.dp),
        icon = if (on) "stop.fill" else "play.fill") { if (on) ask = true else tr.startRide() }
    // Confirming stops the session through AppCore rather than the tracker, and dismissing just
    // closes the dialog.
    if (ask) ConfirmDialog("End this ride?", "It's saved to History.", "End ride", true, { AppCore.stopSession() }, { ask = false })
}

/** Warns the group about a hazard; the send result shows beside it. */
@Composable fun FlagButton() {
    val g = AppCore.group
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The result text appears only once the group has put something in flagResult, so an empty
        // string hides it.
        SmallButton("Flag hazard", Sys.orange) { g.sendFlag("hazard") }
        if (g.flagResult.isNotEmpty()) BodyText(g.flagResult, 13f, FontWeight.SemiBold)
    }
}

/**
 * Each action cell takes an equal share of the row; gloves mode raises its vertical padding from
 * 10 to 18 dp to make a larger target.
 */
@Composable private fun RowScope.ActBtn(icon: String, label: String, tint: Color = Color.White, onClick: () -> Unit) {
    val shape = Look.shape(16f)
    Column(Modifier.weight(1f).clip(shape).background(Color(0xCC10141F), shape).clickable(onClick = onClick)
        .padding(vertical = if (Cfg.glovesMode) 18.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Ico(icon, 20.dp, tint)
        CapText(label.uppercase(), 11f, FontWeight.ExtraBold, tint, 0.8f)
    }
}

/** Lap-mode controls: set or arm the start line, countdown, start, manual lap and stop. */
@Composable fun ActionBar() {
    AppCore.rev
    val tr = AppCore.tracker
    val lap = tr.lap
    // A message from the last attempt to set the line; a later success clears it.
    var msg by remember { mutableStateOf("") }
    var ask by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (msg.isNotEmpty()) BodyText(msg, 13f, FontWeight.SemiBold, Pal.warn)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The line button is hidden only while a session runs and a line already exists, so
            // the line can't be moved mid-session; otherwise it reads Set line with no line and
            // New line with one.
            if (lap.line == null || !tr.sessionRunning) ActBtn("flag.checkered", if (lap.line == null) "Set line" else "New line") {
                // setLineHere reports false when there is no GPS fix, and that case is shown as
                // the warning above.
                msg = if (tr.setLineHere()) "" else "No GPS position yet."
            }
            if (!tr.sessionRunning) {
                // The same cell toggles between arming and cancelling according to lap.pendingSet;
                // the cancel path calls the lap directly and then Bus.changed().
                ActBtn(if (lap.pendingSet) "xmark" else "scope", if (lap.pendingSet) "Cancel" else "Arm") {
                    if (lap.pendingSet) { lap.cancelArm(); Bus.changed() } else tr.armLine()
                }
                // The countdown button stays visible while a countdown is running even if
                // countdownSecs is 0, so a running countdown can always be cancelled.
                if (Cfg.countdownSecs > 0 || tr.countdown != null) ActBtn("timer", if (tr.countdown != null) "Cancel" else "Countdown") {
                    if (tr.countdown != null) { tr.cancelCountdown(); Bus.changed() } else tr.startCountdown()
                }
                ActBtn("play.fill", "Start", Pal.good) { tr.startSession() }
            } else {
                // During a session, Lap and Stop take the place of the setup buttons; Stop only
                // opens the confirmation.
                ActBtn("stopwatch", "Lap", Pal.accent) { tr.startManualLap() }
                ActBtn("stop.fill", "Stop", Pal.bad) { ask = true }
            }
        }
    }
    if (ask) ConfirmDialog("Stop this session?", "Your laps are saved to History.", "Stop", true, { AppCore.stopSession() }, { ask = false })
}

/** Ride-mode numbers with the Start/End ride button under them. */
@Composable fun RideStatsStrip() {
    AppCore.rev
    val tr = AppCore.tracker
    val lap = tr.lap
    // Ride time ticks once a second only while a session runs; otherwise it shows a fixed 0:00.
    val now = nowWhile(tr.sessionRunning, 1000)
    val mv = lap.rideTime
    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row {
            // Elapsed milliseconds since the session start are turned into seconds, so 90,000 ms
            // becomes 90.0 before formatting.
            HeroStat("RIDE TIME", if (tr.sessionRunning) fmtClock((now - lap.sessionStartMs) / 1000.0) else "0:00", Modifier.weight(1f))
            HeroStat("MOVING", fmtClock(mv), Modifier.weight(1f))
            HeroStat("DISTANCE", Units.longDist(lap.distanceM), Modifier.weight(1f))
        }
        Row {
            HeroStat("CLIMB", Units.dist(lap.ascentM), Modifier.weight(1f))
            HeroStat("TOP", Units.speed(lap.maxKmh), Modifier.weight(1f))
            // Average speed in km/h is metres over moving seconds times 3.6: for example 1000 m in
            // 100 s gives 36; at 5 s of movement or less it shows 0, which also avoids dividing by
            // zero.
            HeroStat("AVERAGE", Units.speed(if (mv > 5) lap.distanceM / mv * 3.6 else 0.0), Modifier.weight(1f))
        }
        // The button is 72 dp tall in gloves mode and 54 dp otherwise.
        RideButton(if (Cfg.glovesMode) 72 else 54)
    }
}

/** The MOTO bar while moto mode is on: waiting, time left, laps to go or the chequered flag. */
@Composable fun MotoBar() {
    AppCore.rev
    // With moto mode off the bar draws nothing, although the revision read above still lets it
    // reappear when the mode turns on.
    if (!MotoRace.on) return
    val phase = MotoRace.phase
    // The clock ticks only in RUNNING, the one phase whose text depends on the current time.
    val now = nowWhile(phase == MotoRace.Phase.RUNNING, 1000)
    val res = MotoRace.result
    val text = when (phase) {
        MotoRace.Phase.WAITING -> "Cross the line to start · ${MotoRace.summary}"
        // This shows the time left until endsAtMs; if that is null, now minus now gives zero.
        MotoRace.Phase.RUNNING -> "${fmtClock(((MotoRace.endsAtMs ?: now) - now) / 1000.0)} left"
        // One lap left reads Last lap, and any other count reads as a number, for example 3 laps
        // to go.
        MotoRace.Phase.LAPS_TO_GO -> if (MotoRace.lapsLeft == 1) "Last lap" else "${MotoRace.lapsLeft} laps to go"
        // Without a result it shows 0 laps and whatever fmtLap gives for null.
        MotoRace.Phase.FINISHED -> "Finished · ${res?.laps ?: 0} laps · best ${fmtLap(res?.best)}"
    }
    Row(Modifier.card(12), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Ico("flag.checkered", 18.dp, Sys.red)
        CapText("MOTO", 13f, FontWeight.ExtraBold, Sys.red)
        BodyText(text, 15f, FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1)
        if (phase == MotoRace.Phase.FINISHED) SmallButton("Again") { MotoRace.reset() }
    }
}

/** Today's riding tip; a tap shows the next one, the X hides tips. */
@Composable fun TipCard() {
    // Counts taps on the card and is passed to RidingTips.today to step past today's tip; it
    // resets whenever the card leaves composition.
    var next by remember { mutableIntStateOf(0) }
    Row(Modifier.fillMaxWidth().cardSurface(16f).clip(Look.shape(16f)).clickable { next++ }.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Ico("lightbulb.fill", 18.dp, Pal.yellow)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Caption("RIDING TIP")
            BodyText(RidingTips.today(next), 14f)
        }
        // The Hide chip has its own clickable, so a tap on it takes the hide path and doesn't move
        // to the next tip.
        Row(Modifier.clip(CircleShape).clickable { Cfg.showTips = false; Bus.changed() }.padding(4.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            Ico("xmark", 12.dp, Pal.dim); BodyText("Hide", 13f, FontWeight.SemiBold, Pal.dim, maxLines = 1)
        }
    }
}

/** The boxes under the gauge for the current mode (small ones two to a row), then the layout editor link. */
@Composable fun SpeedWidgetsView() {
    AppCore.rev
    val ride = Cfg.rideMode
    // A size from the config overrides a widget's own wide default; widgets missing from the map
    // fall back to w.wide.
    val sizes = SpeedWidget.sizes(if (ride) Cfg.widgetSizesRide else Cfg.widgetSizes)
    val rows = ArrayList<List<SpeedWidget>>()
    var half: SpeedWidget? = null
    // Wide widgets get a row of their own and small ones pair up in order; a small one waiting
    // when a wide one arrives goes alone. For example small A, wide B, then small C, D and E give
    // the rows [A], [B], [C, D], [E].
    for (w in SpeedWidget.parse(if (ride) Cfg.speedWidgetsRide else Cfg.speedWidgets)) {
        // Lap-only widgets are dropped in ride mode even if the ride list names them.
        if (ride && w.lapOnly) continue
        val h = half
        if (sizes[w] ?: w.wide) { if (h != null) rows += listOf(h); half = null; rows += listOf(w) }
        else if (h == null) half = w else { rows += listOf(h, w); half = null }
    }
    // A small widget left unpaired at the end still gets its own row.
    half?.let { rows += listOf(it) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Minimum intrinsic height together with fillMaxHeight makes paired boxes as tall as the
        // taller of the two.
        for (r in rows) Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only a lone wide widget counts as wide; a lone small one keeps the small font and
            // half width.
            val wide = r.size == 1 && (sizes[r[0]] ?: r[0].wide)
            for (w in r) Column(Modifier.weight(1f).fillMaxHeight().cardSurface(16f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Caption(w.title.uppercase())
                WidgetBody(w, if (wide) 34f else 28f)
            }
            // An empty weighted box fills the other half, so a lone small widget keeps its half
            // width.
            if (r.size == 1 && !wide) Box(Modifier.weight(1f))
        }
        BodyText("Edit speed screen", 14f, FontWeight.SemiBold, Pal.accent,
            Modifier.align(Alignment.CenterHorizontally).clip(CircleShape).clickable { Nav.push(Dest.SpeedLayout) }.padding(10.dp))
    }
}

@Composable private fun Dim(text: String) = BodyText(text, 13f, FontWeight.Medium, Pal.dim)

@Composable private fun Link(text: String, onClick: () -> Unit) =
    BodyText(text, 14f, FontWeight.SemiBold, Pal.accent, Modifier.clickable(onClick = onClick))

@Composable private fun NameRow(name: String, value: String, color: Color = Pal.text) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BodyText(name, 14f, FontWeight.SemiBold, color, Modifier.weight(1f), maxLines = 1)
        BodyText(value, 13f, FontWeight.Medium, Pal.dim, maxLines = 1)
    }
}

/**
 * Draws the body of one widget box, choosing what to show from the widget; big is the number size,
 * and badges use 80% of it.
 */
@Composable private fun WidgetBody(w: SpeedWidget, big: Float) {
    // Read here, or Compose skips this (its inputs stay the same) and it never redraws.
    AppCore.rev
    val tr = AppCore.tracker
    val lap = tr.lap
    val g = AppCore.group
    when (w) {
        SpeedWidget.LAP -> LiveLapTimer(big)
        SpeedWidget.LAST -> NumText(fmtLap(lap.lastLap), big)
        SpeedWidget.BEST -> NumText(fmtLap(lap.bestLap), big, color = Pal.good)
        SpeedWidget.DELTA -> DeltaBadge(lap.liveDelta, big * 0.8f)
        SpeedWidget.PREDICTED -> NumText(fmtLap(lap.predictedLap), big)
        // Target pace shows only once targetLap is positive; otherwise the box links to race
        // tools.
        SpeedWidget.TARGET -> if (lap.targetLap > 0) DeltaBadge(lap.targetPace, big * 0.8f) else Link("Set a target") { Nav.push(Dest.RaceTools) }
        SpeedWidget.DISTANCE -> NumText(Units.longDist(lap.distanceM), big)
        // A course of 92.4 degrees shows as its cardinal name followed by 92°, and no course shows
        // --.
        SpeedWidget.HEADING -> NumText(lap.courseDeg?.let { "${cardinal(it)} ${it.roundToInt()}°" } ?: "--", big)
        SpeedWidget.TOP_SPEED -> Row(verticalAlignment = Alignment.CenterVertically) {
            NumText(Units.speed(lap.maxKmh), big, modifier = Modifier.weight(1f))
            MiniRound("arrow.counterclockwise", Pal.accent, true, word = "Reset") { tr.resetTopSpeed() }
        }
        SpeedWidget.JUMPS -> {
            NumText("${tr.jumps}", big)
            Dim("Longest %.1f s · hardest %.1f g".format(tr.longestAir, tr.peakG))
        }
        // Each rider line shows speed, then last lap and distance only when known, joined with
        // dots; a blank name shows as Rider.
        SpeedWidget.RIDERS -> if (g.riders.isEmpty()) Dim("No riders nearby") else for (r in g.riders)
            NameRow(r.name.ifEmpty { "Rider" }, listOfNotNull(Units.speed(r.kmh), r.lastLap?.let { fmtLap(it) },
                g.distanceTo(r)?.let { Units.dist(it) }).joinToString(" · "))
        SpeedWidget.GAP -> {
            val ng = g.nearestGap
            // nearestGap pairs a label (first) with a gap in seconds (second); the gap is drawn
            // large and the label under it.
            if (ng == null) Dim("No rider on track") else { NumText("${fmtDelta(ng.second)} s", big); Dim(ng.first) }
        }
        SpeedWidget.LEADERBOARD -> {
            // Riders without a best lap are left out, your own best is added as You, and the list
            // sorts fastest first; for example A at 62.1 and you at 60.5 give 1. You, then 2. A.
            val board = (g.riders.mapNotNull { r -> r.bestLap?.let { r.name.ifEmpty { "Rider" } to it } } +
                listOfNotNull(lap.bestLap?.let { "You" to it })).sortedBy { it.second }
            if (board.isEmpty()) Dim("No laps yet")
            board.forEachIndexed { i, (n, t) -> NameRow("${i + 1}. $n", fmtLap(t), if (n == "You") Pal.accent else Pal.text) }
        }
        SpeedWidget.FLAG -> FlagButton()
        // Heat levels 0 and 1 are green and 2 is amber; any other value is red.
        SpeedWidget.HEAT -> NumText(DeviceMonitor.heatName, big, color = when (DeviceMonitor.heat) { 0, 1 -> Pal.good; 2 -> Pal.warn; else -> Pal.bad })
        SpeedWidget.BATTERY -> {
            val pct = DeviceMonitor.batteryPct
            // A negative percentage means unknown and shows --; it turns red from 19% down to 0%
            // unless charging, so 20% stays normal.
            NumText(if (pct >= 0) "$pct%" else "--", big, color = if (pct in 0..19 && !DeviceMonitor.charging) Pal.bad else Pal.text)
            // The drain line appears only once a drain rate is known, and the hours-left part only
            // when that is known too.
            DeviceMonitor.drainPerHour?.let { d ->
                Dim("%.0f%% an hour".format(d) + (DeviceMonitor.hoursLeft?.let { " · ${fmtHoursLeft(it)} left" } ?: ""))
            }
        }
        SpeedWidget.NOW_PLAYING -> NowPlayingBox()
        SpeedWidget.LEAN -> LeanBox(tr.attitude, big)
        SpeedWidget.FUEL -> FuelBox(big)
    }
}

@Composable private fun NowPlayingBox() {
    // Read here, or Compose skips this (its inputs stay the same) and it never redraws.
    AppCore.rev
    val ctx = LocalContext.current
    val allowed = NowPlaying.allowed()
    // Keyed on the permission, so start runs once when the box appears and again whenever access
    // changes, granted or not.
    LaunchedEffect(allowed) { NowPlaying.start() }
    // Without access only a settings button shows; if no main activity is found, the tap does
    // nothing.
    if (!allowed) { SmallButton("Allow music access") { ctx.findMainActivity()?.let { NowPlaying.openAccessSettings(it) } }; return }
    if (!NowPlaying.hasTrack) { Dim("Nothing playing"); return }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        NowPlaying.artwork?.let { Image(it.asImageBitmap(), null, Modifier.size(44.dp).clip(RoundedCornerShape(8.dp))) }
        Column(Modifier.weight(1f)) {
            BodyText(NowPlaying.title, 15f, FontWeight.SemiBold, maxLines = 1)
            BodyText(NowPlaying.artist, 13f, color = Pal.dim, maxLines = 1)
        }
        // Transport buttons are 48 dp in gloves mode and 34 dp otherwise.
        val s = if (Cfg.glovesMode) 48 else 34
        MiniRound("backward.fill", Pal.text, true, s, "Prev") { NowPlaying.previous() }
        MiniRound(if (NowPlaying.isPlaying) "pause.fill" else "play.fill", Pal.accent, true, s, if (NowPlaying.isPlaying) "Pause" else "Play") { NowPlaying.togglePlay() }
        MiniRound("forward.fill", Pal.text, true, s, "Next") { NowPlaying.next() }
    }
}

@Composable private fun LeanBox(att: AttitudeTracker, big: Float) {
    // Read here, or Compose skips this (its inputs stay the same) and it never redraws.
    AppCore.rev
    // Until the lean sensor is calibrated, the box only links to the lean screen.
    if (!att.calibrated) { Link("Calibrate lean") { Nav.push(Dest.Lean) }; return }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The side letter is left off under 3 degrees; positive lean is R and negative is L, so
        // -12.6 shows 13° L and 2.4 shows just 2°.
        NumText("${abs(att.lean).roundToInt()}° ${if (abs(att.lean) < 3) "" else if (att.lean > 0) "R" else "L"}", big, modifier = Modifier.weight(1f))
        if (att.isWheelie) Chip("WHEELIE %.1f s".format(att.wheelieSeconds), Pal.good)
    }
    Dim("Max L ${att.maxLeft.roundToInt()}° · R ${att.maxRight.roundToInt()}° · ${att.wheelies.size} wheelies")
}

@Composable private fun FuelBox(big: Float) {
    // Read here, or Compose skips this (its inputs stay the same) and it never redraws.
    AppCore.rev
    // Runs once when the box enters composition: it refreshes the fuel estimate and then calls
    // Bus.changed().
    LaunchedEffect(Unit) { FuelWatch.refresh(); Bus.changed() }
    val est = FuelWatch.estimate
    if (est == null) { Link("Set up fuel range") { Nav.push(Dest.Fuel) }; return }
    Column(Modifier.clickable { Nav.push(Dest.Fuel) }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Hours are shown as whole minutes, never below 0, so 1.25 h shows 75 min; the number
        // turns amber at 20% of the tank or less.
        NumText("${Math.round(est.hoursLeft * 60).coerceAtLeast(0)} min", big, color = if (est.fraction <= 0.2) Pal.warn else Pal.text)
        // Litres go through the unit converter with its label, and laps left is added only when
        // the estimate has it.
        Dim(listOfNotNull("%.1f %s left".format(Units.fuel(est.litres), Units.fuelLabel()), est.lapsLeft?.let { "$it laps" }).joinToString(" · "))
    }
}
