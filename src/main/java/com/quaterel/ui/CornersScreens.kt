/*
 * Shows corner and braking analysis for recorded lap sessions. CornersSessionList lists the
 * sessions that qualify, and CornersScreen loads one session by id. CornersScreen keeps the chosen
 * lap index in state and runs analyseCorners on that lap's GPS path. It passes the result to a
 * map, a corner speed table, a braking card and a straights card. The analysis is recomputed only
 * when the lap or session changes, while the table also scans every lap's path to find the session
 * best for each corner.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.quaterel.app.AppCore
import com.quaterel.core.CornerAnalysis
import com.quaterel.core.LapPoint
import com.quaterel.core.SessionStore
import com.quaterel.core.Units
import com.quaterel.core.analyseCorners
import com.quaterel.core.fmtLap
import com.quaterel.core.slowestIn
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView

@Composable
fun CornersSessionList() {
    // The value is read and thrown away; if it is Compose state, this read makes the list
    // recompose when it changes.
    AppCore.rev
    // Rides and sessions without laps are left out, and the newest start time comes first.
    val sessions = SessionStore.list().filter { !it.isRide && it.laps.isNotEmpty() }.sortedByDescending { it.startMs }
    SettingsPage("Corners and braking") {
        StatusHeroCard(
            "arrow.triangle.turn.up.right.diamond.fill", Sys.orange,
            "Corners and braking",
            "Pick a session to see your speed through each corner, where you brake and which lap did each bit best.",
        )
        // The title shows "Sessions" when the list is empty, "1 session with laps" for one, and "3
        // sessions with laps" for three.
        SCard(if (sessions.isEmpty()) "Sessions" else "${sessions.size} session${if (sessions.size == 1) "" else "s"} with laps") {
            CornersSessionCards(sessions)
        }
    }
}

/**
 * Header widths match the NumCell widths in each row so the columns line up, and cells are centred
 * unless start is true.
 */
@Composable private fun HeadCell(text: String, w: Dp, start: Boolean = false) =
    Box(Modifier.width(w)) { CapText(text, 10f, FontWeight.Bold, Pal.dim, 0.8f, align = if (start) TextAlign.Start else TextAlign.Center) }

/**
 * A null value shows "-", for example a BEST column where no lap had a speed inside the corner
 * window.
 */
@Composable private fun NumCell(v: Int?, w: Dp, color: Color = Pal.text) =
    Box(Modifier.width(w), contentAlignment = Alignment.Center) { NumText(v?.toString() ?: "-", 16f, FontWeight.Bold, color) }

@Composable
fun CornersScreen(id: String) {
    // Keyed on id so the session is loaded once per id rather than on every recomposition.
    val s = remember(id) { SessionStore.load(id) }
    // Shows a message and returns early, so everything below can treat s as non-null.
    if (s == null) { InlinePage("Corners and braking") { Box(Modifier.card(14)) { BodyText("Could not load this session.", 14f, FontWeight.Normal, Pal.dim) } }; return }
    val paths = s.laps.map { it.path }
    // The default is the fastest lap by seconds among laps not dropped, or 0 if every lap is
    // dropped; seconds [95, 92 dropped, 93] pick index 2. It is keyed on id, so it resets when the
    // session changes.
    val lap = remember(id) {
        mutableStateOf(
            (s.laps.withIndex().filter { !it.value.dropped }.minByOrNull { it.value.seconds }?.index ?: 0)
                .let { if (it >= paths.size) 0 else it }
        )
    }
    var pickOpen by remember { mutableStateOf(false) }
    // getOrNull keeps an out-of-range index from throwing and yields an empty path instead.
    val path = paths.getOrNull(lap.value) ?: emptyList()
    // The path comes from lap and id, so these two keys are enough to refresh the analysis.
    val analysis = remember(lap.value, id) { analyseCorners(path) }

    InlinePage("Corners and braking") {
        // If no lap has any points, the screen stops here, before the lap picker is drawn.
        if (paths.none { it.isNotEmpty() }) {
            Box(Modifier.card(14)) { BodyText("This session has no GPS trace.", 14f, FontWeight.Normal, Pal.dim) }
            return@InlinePage
        }
        // Lap picker
        Row(
            Modifier.fillMaxWidth().cardSurface(16f).clickable { pickOpen = true }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) { Caption("LAP") }
            BodyText("Lap ${lap.value + 1}  ${fmtLap(s.laps.getOrNull(lap.value)?.seconds)}", 15f, FontWeight.Bold, Pal.accent)
            Box(Modifier.padding(start = 6.dp)) { Ico("chevron.down", 12.dp, Pal.accent) }
        }

        // A null analysis and an empty corner list get separate messages, and each ends the page
        // early.
        if (analysis == null) {
            Box(Modifier.card(14)) { BodyText("Not enough GPS points on this lap to find your corners.", 14f, FontWeight.Normal, Pal.dim) }
            return@InlinePage
        }
        if (analysis.corners.isEmpty()) {
            Box(Modifier.card(14)) { BodyText("No clear corners found. It looks like a quiet lap without much GPS movement.", 14f, FontWeight.Normal, Pal.dim) }
            return@InlinePage
        }
        // AndroidView runs its factory only once and the update block is empty, so this key forces
        // a new map when the session or lap changes. Without it, the map would keep the first
        // lap's overlays.
        key(id, lap.value) { CornerMap(path, analysis) }
        CornerTable(analysis, paths)
        BrakingCard(analysis)
        StraightsCard(analysis)
    }
    // Choices are keyed by the lap index as a string, which is parsed back with toInt when picked.
    if (pickOpen) PickDialog("Lap",
        s.laps.indices.map { it.toString() to "Lap ${it + 1}  ${fmtLap(s.laps[it].seconds)}" },
        { lap.value = it.toInt() }) { pickOpen = false }
}

@Composable
private fun CornerMap(path: List<LapPoint>, analysis: CornerAnalysis) {
    Box(Modifier.fillMaxWidth().height(300.dp).clip(Look.shape(22f))) {
        AndroidView(
            factory = { ctx ->
                MapView(ctx).apply {
                    setTileSource(MapTiles.satellite)
                    setMultiTouchControls(true)
                    zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                    // The zoom level and the centre on the middle point only apply until the first
                    // layout replaces them with the fitted bounds.
                    controller.setZoom(16.0)
                    val geo = path.map { GeoPoint(it.lat, it.lon) }
                    val d = ctx.resources.displayMetrics.density
                    controller.setCenter(geo[geo.size / 2])
                    // The trace is drawn translucent white, 4 dp wide, converted to pixels with
                    // the screen density.
                    overlays.add(polyline(geo, 0xB3FFFFFF.toInt(), d * 4f))
                    val accent = Pal.accent.toArgb()
                    // Each corner gets a numbered pin, and a brake pin is added only when both
                    // braking coordinates are present.
                    for (c in analysis.corners) {
                        overlays.add(NumberPinOverlay(c.lat, c.lon, c.id.toString(), accent))
                        val brakeLat = c.brakeLat
                        val brakeLon = c.brakeLon
                        if (brakeLat != null && brakeLon != null)
                            overlays.add(IconPinOverlay(brakeLat, brakeLon, "stop.fill", 0xFFE5484D.toInt()))
                    }
                    // Fitting the bounds needs the view's size, so it waits for the first layout;
                    // the 1.3 scale leaves a margin around the track. If boundsOf returns null,
                    // the initial zoom and centre stay.
                    boundsOf(geo)?.let { b -> addOnFirstLayoutListener { _, _, _, _, _ -> zoomToBoundingBox(b.increaseByScale(1.3f), false) } }
                }
            },
            modifier = Modifier.fillMaxWidth().height(300.dp),
        ) { }
        // A legend pill in the bottom-left corner explains the stop icon used for braking pins.
        Row(
            Modifier.align(Alignment.BottomStart).padding(8.dp).background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Ico("stop.fill", 12.dp, Pal.bad)
            BodyText("braking point", 12f, FontWeight.SemiBold, Color.White)
        }
    }
}

@Composable
private fun CornerTable(analysis: CornerAnalysis, paths: List<List<LapPoint>>) {
    Column(Modifier.fillMaxWidth().cardSurface(18f).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Caption("CORNER SPEEDS")
        Row(verticalAlignment = Alignment.CenterVertically) { HeadCell("#", 28.dp); HeadCell("TYPE", 70.dp, true); HeadCell("IN", 52.dp); HeadCell("SLOWEST", 62.dp); HeadCell("OUT", 52.dp); HeadCell("BEST", 52.dp) }
        for (c in analysis.corners) {
            // Widens each corner's window on both sides, in the same units as startD and endD; a
            // corner from 120 to 160 is searched from 112 to 168.
            val inset = 8.0
            // Takes the highest of each lap's slowest speed in the window. Laps with no value are
            // skipped, and best is null if none has one.
            val best = paths.mapNotNull { slowestIn(it, c.startD - inset, c.endD + inset) }.maxOrNull()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(28.dp).height(24.dp).background(Pal.accent.copy(alpha = 0.25f), RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
                    BodyText(c.id.toString(), 13f, FontWeight.ExtraBold, Pal.text)
                }
                Box(Modifier.width(70.dp).padding(start = 4.dp)) { BodyText("${c.kind} ${c.arrow}", 13f, FontWeight.SemiBold, Pal.text, maxLines = 1) }
                // Speeds are converted to the display unit and rounded to whole numbers.
                NumCell(Math.round(Units.toDisplay(c.entryKmh)).toInt(), 52.dp)
                NumCell(Math.round(Units.toDisplay(c.minKmh)).toInt(), 62.dp, Pal.accent)
                NumCell(Math.round(Units.toDisplay(c.exitKmh)).toInt(), 52.dp)
                NumCell(best?.let { Math.round(Units.toDisplay(it)).toInt() }, 52.dp, Pal.good)
            }
        }
        Caption("Speeds in ${Units.speedUnit()}. SLOWEST is the lowest speed in the corner. BEST is the highest slowest-speed of any lap this session.")
    }
}

@Composable
private fun BrakingCard(analysis: CornerAnalysis) {
    // Only corners with a detected braking distance are listed.
    val braked = analysis.corners.filter { it.brakeD != null }
    Column(Modifier.fillMaxWidth().cardSurface(18f).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Caption("BRAKING POINTS")
        if (braked.isEmpty()) Note("No hard braking found on this lap. You may be carrying all your speed through.")
        for (b in braked) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { BodyText("Corner ${b.id}", 15f, FontWeight.Bold, Pal.text) }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                    // The distance falls back to 0 and the start speed falls back to the corner
                    // entry speed when braking values are missing.
                    BodyText("${Units.dist(b.brakeDistance ?: 0.0)} before the corner", 14f, FontWeight.SemiBold, Pal.text)
                    BodyText("from ${Units.speed(b.brakeKmh ?: b.entryKmh)} down to ${Units.speed(b.minKmh)}", 12f, FontWeight.Normal, Pal.dim)
                }
            }
        }
    }
}

@Composable
private fun StraightsCard(analysis: CornerAnalysis) {
    // Falls back to 0 when there are no straights; the loop below then draws no rows.
    val fastest = analysis.straights.maxOfOrNull { it.topKmh } ?: 0.0
    Column(Modifier.fillMaxWidth().cardSurface(18f).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Caption("TOP SPEED ON EACH STRAIGHT")
        if (analysis.straights.isEmpty()) Note("No long straights on this lap.")
        for (st in analysis.straights) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { BodyText("Corner ${st.fromCorner} to ${st.toCorner}", 14f, FontWeight.SemiBold, Pal.text) }
            BodyText(Units.dist(st.lengthM), 12f, FontWeight.Normal, Pal.dim)
            // A tolerance of 0.1 marks the top straight and any near-tie: if the fastest is 182.4,
            // every straight at 182.3 or more is green.
            NumText(Units.speed(st.topKmh), 17f, FontWeight.Bold,
                if (st.topKmh >= fastest - 0.1) Pal.good else Pal.text)
        }
    }
}
