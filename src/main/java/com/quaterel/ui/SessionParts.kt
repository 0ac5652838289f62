package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.quaterel.core.JumpEntry
import com.quaterel.core.RideTotals
import com.quaterel.core.RoutePoint
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.Units
import com.quaterel.core.fmtDelta
import com.quaterel.core.fmtLap
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

// Pieces of the ride page, the corners list, the fall-risk map, the jump log and the streak card.

/** One lap of a session: number, time (struck through when not counted), gap to the best, top speed; hold for its menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LapRow(
    lap: Int, t: Double, best: Double?, maxKmh: Double?, isWarmup: Boolean, dropped: Boolean, flagged: Boolean,
    onHold: () -> Unit,
) {
    val isBest = !dropped && t == best
    Row(
        Modifier.fillMaxWidth().cardSurface(16f).combinedClickable(onLongClick = onHold, onClick = {})
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Caption("LAP $lap", Modifier.width(52.dp))
        Text(fmtLap(t), color = if (dropped) Pal.faint else if (isBest) Pal.good else Pal.text, fontSize = 20.sp,
            fontWeight = FontWeight.Bold, fontFamily = Look.numFamily(Look.choice, true),
            textDecoration = if (dropped) TextDecoration.LineThrough else null)
        if (flagged) Chip("SHORT", Sys.orange)
        if (isWarmup) Chip("WARM-UP", Sys.gray)
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            BodyText(if (isBest) "BEST" else fmtDelta(best?.let { t - it }), 13f, FontWeight.Bold, if (isBest) Pal.good else Pal.dim)
            if (maxKmh != null) BodyText(Units.speed(maxKmh), 12f, color = Pal.dim)
        }
    }
}

/** At most [max] evenly spaced points of [route], always ending on its last point. */
fun routeSample(route: List<RoutePoint>, max: Int = 300): List<RoutePoint> {
    if (route.size <= max) return route
    val step = route.size.toDouble() / max
    return List(max) { route[(it * step).toInt()] } + route.last()
}

/** The route as a line fitted to the box, north up, with no map under it; [showStart] marks start (green) and finish (white). */
@Composable
fun RouteShape(points: List<RoutePoint>, showStart: Boolean, modifier: Modifier = Modifier) {
    if (points.size < 2) return
    val accent = Pal.accent
    Canvas(modifier) {
        val lat0 = points.minOf { it.lat }; val lat1 = points.maxOf { it.lat }
        val lon0 = points.minOf { it.lon }; val lon1 = points.maxOf { it.lon }
        // A degree of longitude shrinks with latitude, so x is scaled by cos(lat) to keep the shape true.
        val k = cos(Math.toRadians((lat0 + lat1) / 2))
        val w = max((lon1 - lon0) * k, 1e-9); val h = max(lat1 - lat0, 1e-9)
        val pad = 12.dp.toPx()
        val s = min((size.width - 2 * pad) / w, (size.height - 2 * pad) / h)
        val ox = (size.width - w * s) / 2; val oy = (size.height - h * s) / 2
        fun at(p: RoutePoint) = Offset((ox + (p.lon - lon0) * k * s).toFloat(), (oy + (lat1 - p.lat) * s).toFloat())
        val path = Path()
        points.forEachIndexed { i, p -> val o = at(p); if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y) }
        drawPath(path, accent, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        if (showStart) {
            drawCircle(Pal.good, 5.dp.toPx(), at(points.first()))
            drawCircle(Color.White, 5.dp.toPx(), at(points.last()))
        }
    }
}

/** Lap sessions as rows that open the corners page of each. */
@Composable
fun CornersSessionCards(sessions: List<Session>) {
    if (sessions.isEmpty()) { SEmptyRow("flag.checkered", "No lap sessions yet."); return }
    sessions.forEachIndexed { i, s ->
        if (i > 0) SDivider()
        SNavRow(s.name.ifEmpty { s.trackName ?: "Lap session" }, "${fmtDateOnly(s.startMs)} · ${s.laps.size} laps",
            "flag.checkered", Sys.orange, fmtLap(s.bestLap)) { Nav.push(Dest.Page("corners:${s.id}")) }
    }
}

/** Satellite map fitted to [points] ([lat, lon]) shown as dots, with [circles] ([lat, lon, radius m]) as red rings. */
@Composable
fun RecapMapView(points: List<List<Double>>, circles: List<List<Double>>, modifier: Modifier = Modifier) {
    val dot = Sys.orange.toArgb(); val ring = Pal.bad.toArgb()
    AndroidView(
        factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(MapTiles.satellite)
                setMultiTouchControls(true)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                controller.setZoom(16.0)
                val geo = points.map { GeoPoint(it[0], it[1]) }
                if (geo.isNotEmpty()) controller.setCenter(geo[geo.size / 2])
                circles.forEach { overlays.add(RingOverlay(it[0], it[1], it[2], ring)) }
                points.forEach { overlays.add(DotOverlay(it[0], it[1], dot, radiusDp = 4f)) }
                // Fitting needs the measured size, so it waits for the first layout.
                boundsOf(geo)?.let { b -> addOnFirstLayoutListener { _, _, _, _, _ -> zoomToBoundingBox(b.increaseByScale(1.3f), false) } }
            }
        },
        modifier = modifier.clip(Look.shape(16f)),
    )
}

/** One jump of the log: its place in the list, air time, date and track, length and landing. */
@Composable
fun RowScope.JumpLogEntryBody(index: Int, j: JumpEntry) {
    BodyText("${index + 1}", 13f, FontWeight.Medium, Pal.dim, Modifier.width(28.dp))
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        BodyText("%.2f s air".format(j.airSec), 16f, FontWeight.Bold)
        BodyText(listOfNotNull(fmtDateTime(j.dateMs), j.track).joinToString(" · "), 12f, color = Pal.dim, maxLines = 1)
    }
    Column(horizontalAlignment = Alignment.End) {
        BodyText("~${Units.dist(j.distanceM)}", 13f, FontWeight.SemiBold)
        BodyText("%.1f g landing".format(j.landingG), 12f, color = Pal.dim)
    }
}

/** Local days with a saved ride; test sessions don't count. */
fun rideDays(): Set<LocalDate> = SessionStore.list().filter { !it.test }
    .map { Instant.ofEpochMilli(it.startMs).atZone(ZoneId.systemDefault()).toLocalDate() }.toSet()

/** The last [weeks] weeks as columns (Monday at the top, this week on the right); ride days are lit. */
@Composable
fun StreakCalendar(days: Set<LocalDate>, weeks: Int = 16) {
    val today = RideTotals.today()
    val first = RideTotals.weekStart(today).minusWeeks(weeks - 1L)
    val on = Pal.accent; val off = Pal.card2
    Canvas(Modifier.fillMaxWidth().aspectRatio(weeks / 7f)) {
        val cell = size.width / weeks; val gap = cell * 0.18f
        for (w in 0 until weeks) for (d in 0 until 7) {
            val day = first.plusDays(w * 7L + d)
            if (day.isAfter(today)) continue
            drawRoundRect(if (day in days) on else off, Offset(w * cell + gap / 2, d * cell + gap / 2),
                Size(cell - gap, cell - gap), CornerRadius(cell * 0.2f))
        }
    }
}
