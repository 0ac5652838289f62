/*
 * Builds the Compose cards and a screen that present a recorded Session: a lap explorer, a jump
 * gallery card and page, and a g-force trace card. Each reads the session's laps, jumps or g
 * samples and derives a summary from them, such as the best lap, the top speed, ranked jumps or
 * peak hits. Geographic points go to SatMap, an osmdroid MapView inside AndroidView, whose
 * configure callback lets each caller add its own overlays. Selection state sits in remember
 * blocks keyed by session id, so it resets when the session changes. Sessions without the stored
 * data get a note or plain summary stats instead.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.quaterel.core.LatLon
import com.quaterel.core.Session
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import kotlin.math.max
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.quaterel.core.RoutePoint
import com.quaterel.core.Units
import com.quaterel.core.fmtLap
import com.quaterel.core.warmupLapCount
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.toArgb
import com.quaterel.core.SessionStore
import com.quaterel.core.fmtClock
import com.quaterel.core.GSample
import kotlin.math.abs

// ── map card: satellite map around the given points; the caller adds its own overlays ──
@Composable
fun SatMap(
    points: List<GeoPoint>,
    height: Dp = 260.dp,
    padDp: Dp = 18.dp,
    configure: (MapView, Float) -> Unit,
) {
    // The factory builds the MapView once, and update is empty, so later changes to points never
    // reach an existing map; LapExplorerCard wraps SatMap in key so that a new lap rebuilds it.
    AndroidView(
        factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(MapTiles.satellite)
                setMultiTouchControls(true)
                zoomController.setVisibility(
                    CustomZoomButtonsController.Visibility.NEVER,
                )
                // Zoom 16 and the middle point give a first view before layout; once the view is
                // laid out, the bounding-box fit replaces it.
                controller.setZoom(16.0)
                // The centre is the middle list element, for example index 2 of 5 points.
                if (points.isNotEmpty()) controller.setCenter(points[points.size / 2])
                // the caller gets the screen density to size its overlays
                configure(this, ctx.resources.displayMetrics.density)
                // The fit waits for the first layout because zoomToBoundingBox needs the view's
                // size; increaseByScale(1.4f) widens the box so the track does not touch the
                // edges.
                boundsOf(points)?.let { box ->
                    addOnFirstLayoutListener { _, _, _, _, _ ->
                        zoomToBoundingBox(box.increaseByScale(1.4f), false)
                    }
                }
            }
        },
        update = {},
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(padDp)),
    )
}

/**
 * Converts the core LatLon type into an osmdroid GeoPoint for map overlays.
 */
internal fun ll(p: LatLon) = GeoPoint(p.lat, p.lon)

// index of the best lap, clamped to the lap list; 0 when there is no best lap
internal fun Session.bestIndex(): Int {
    // The best lap is matched by exact equality with each lap's seconds.
    val target = bestLap ?: return 0
    val idx = laps.indexOfFirst { it.seconds == target }
    // indexOfFirst returns -1 when nothing matches, and coerceIn turns that into 0; max(..., 0)
    // keeps the range valid for an empty lap list, where it becomes coerceIn(0, 0).
    return idx.coerceIn(0, max(laps.size - 1, 0))
}

/**
 * A lap needs at least two points to draw a line, so this gates the lap explorer's map content.
 */
internal fun Session.hasPaths() = laps.any { it.path.size >= 2 }

// ── note card with a caption and a dimmed body ──
@Composable
internal fun OlderSessionNote(
    title: String,
    body: String,
) {
    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Caption(title)
        BodyText(body, 13f, FontWeight.Normal, Pal.dim)
    }
}

// ── footnote ──
@Composable
internal fun Footnote(
    text: String,
    color: Color = Pal.dim,
) {
    BodyText(text, 13f, FontWeight.Normal, color)
}

// Lap picker with the chosen lap's speed-coloured trail, a pin at its top speed, and its time and top speed.
@Composable
fun LapExplorerCard(session: Session) {
    // This early return also guarantees at least one lap, so the size - 1 bound below is never
    // negative.
    if (!session.hasPaths()) { OlderSessionNote("LAP DETAILS", "Lap by lap maps, top speeds and comparisons are saved for rides from version 1.8 on."); return }
    // Keyed by session id, so the picked lap survives recomposition but returns to the best lap
    // when another session is shown.
    var lapIndex by remember(session.id) { mutableStateOf(session.bestIndex()) }
    // This clamps the stored index again in case the lap list is now shorter than when it was
    // picked.
    val index = lapIndex.coerceIn(0, session.laps.size - 1)
    val lap = session.laps[index]
    val points = lap.path
    // Lap times go to warmupLapCount, and the result only decides which picker labels get the
    // warm-up suffix.
    val warmup = warmupLapCount(session.laps.map { it.seconds })
    val fastest = points.maxByOrNull { it.kmh }
    // Stored peak values win; older laps fall back to the fastest recorded point.
    val topKmh = lap.maxKmh.takeIf { it > 0.0 } ?: fastest?.kmh
    val topLat = lap.peakLat ?: fastest?.lat
    val topLon = lap.peakLon ?: fastest?.lon
    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Caption("LAP BY LAP")
            Spacer(Modifier.weight(1f))
            MenuPicker(
                options = session.laps.indices.map { it.toString() to lapExplorerCardLabel(session, warmup, it) },
                selected = index.toString(),
                onSelect = { lapIndex = it.toInt() }
            )
        }
        // Keying on session and lap index forces a fresh MapView, because SatMap never updates an
        // existing one.
        if (points.size >= 2) key(session.id, index) {
            SatMap(points.map { GeoPoint(it.lat, it.lon) }) { map, density ->
                routeOverlays(points.map { RoutePoint(it.lat, it.lon, it.kmh) }, density * 4f)
                    .forEach { map.overlays.add(it) }
                // The pin is drawn only when the position and the speed are both known.
                if (topLat != null && topLon != null && topKmh != null) {
                    map.overlays.add(LabelOverlay(topLat, topLon, Units.speed(topKmh), -1, bolt = true))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatCard("LAP TIME", fmtLap(lap.seconds), Pal.text, Modifier.weight(1f))
            // Shows "--" when neither a stored peak nor any path point gives a speed.
            StatCard("TOP SPEED", topKmh?.let(Units::speed) ?: "--", Pal.accent, Modifier.weight(1f))
        }
        Footnote("The pin marks where your top speed happened on this lap. The trail is coloured by speed.")
    }
}

// Laps before warmUpCount are marked as warm-up laps.
internal fun lapExplorerCardLabel(s: Session, warmUpCount: Int, idx: Int): String {
    // getOrNull lets an out-of-range index still get a label, just without a lap time.
    val lap = s.laps.getOrNull(idx)
    var label = "Lap ${idx + 1}"
    if (lap != null) {
        label += "  ${fmtLap(lap.seconds)}"
    }
    // With a warm-up count of 2, index 1 reads as Lap 2 plus its time and the warm-up suffix,
    // while index 2 has no suffix.
    return if (idx < warmUpCount) "$label  (warm-up)" else label
}

/**
 * The thresholds are checked from the top down, so 0.1 lands in the second band, anything from
 * -0.04 to just under 0.04 is gray, and NaN fails every comparison and falls to the last colour.
 */
internal fun gainColor(g: Double): Int = when {
    g >= 0.15  -> android.graphics.Color.rgb(26, 242, 102)
    g >= 0.04  -> android.graphics.Color.rgb(140, 230, 128)
    g >= -0.04 -> android.graphics.Color.GRAY
    g >= -0.15 -> android.graphics.Color.rgb(255, 153, 102)
    else       -> android.graphics.Color.rgb(255, 64, 64)
}

@Composable
internal fun Legend(color: ComposeColor, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // An 8 dp dot in the legend colour sits before the label.
        Box(Modifier.size(8.dp).background(color, CircleShape))
        BodyText(text, 11f, FontWeight.SemiBold, Pal.text, maxLines = 1)
    }
}

@Composable
fun JumpGalleryCard(session: Session) {
  // With a jump list, the card is a tappable summary that pushes a page route built from the
  // session id.
  val jumps = session.jumpList
  if (jumps.isNotEmpty()) {
    // maxOf is only reached when the list is non-empty, where it cannot throw.
    val longest = jumps.maxOf { it.airSec }
    Row(
      Modifier.fillMaxWidth()
        .cardSurface()
        .clip(Look.shape(22f))
        .clickable { Nav.push(Dest.Page("jumps:${session.id}")) }
        .padding((16 * Look.padFactor()).dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Caption("JUMP GALLERY")
        val s = if (jumps.size == 1) "" else "s"
        BodyText(
          "${jumps.size} jump$s" + "  \u00b7  longest ${String.format("%.1f", longest)} s",
          18f,
          FontWeight.Bold,
          Color.White,
        )
      }
      Ico("chevron.right", 14.dp, Pal.dim)
    }
  } else if (session.jumps > 0 || session.peakG > 0) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top,
    ) {
      StatCard("JUMPS", session.jumps.toString(), Pal.text, Modifier.weight(1f))
      StatCard(
        "LONGEST AIR",
        String.format("%.1fs", session.longestAirSec),
        Pal.text,
        Modifier.weight(1f),
      )
      StatCard("PEAK", String.format("%.1fg", session.peakG), Pal.text, Modifier.weight(1f))
    }
  }
}

// Gold, silver and bronze for the top three ranks, gray for the rest.
private fun medalColor(rank: Int): Color =
  when (rank) {
    0 -> Sys.yellow
    1 -> Color(0xFFCCCCCC)
    2 -> Color(0xFFCC8033)
    else -> Color.Gray
  }

// ============================================================================================
// JUMP GALLERY — bests, a satellite map of where those jumps happened, and landing-force meta.
// ============================================================================================

@Composable
fun JumpGalleryScreen(id: String) {
    // The session loads once per id; a null result means it is gone and is handled inside the
    // page.
    val s: Session? = remember(id) { SessionStore.load(id) }
    InlinePage("Jump gallery") {
        if (s == null) { Footnote("This session was deleted."); return@InlinePage }
        // The descending order sets the ranks, so index 0 gets the first medal colour.
        val ranked = s.jumpList.sortedByDescending { it.airSec }
        // Only jumps with both coordinates get map labels, so the 0.0 fallbacks below never apply.
        val placeable = ranked.filter { it.lat != null && it.lon != null }
        // The map needs a route of at least two points and at least one placeable jump.
        if (s.route.size >= 2 && placeable.isNotEmpty()) {
            val pts = s.route.map { GeoPoint(it.lat, it.lon) }
            SatMap(pts, 260.dp, 22.dp) { mv, d ->
                mv.overlays.apply {
                    // Translucent white route line under the jump labels
                    add(polyline(s.route.map { GeoPoint(it.lat, it.lon) },
                        0x66FFFFFF, d * 3f))
                    placeable.forEach {
                        add(LabelOverlay(it.lat ?: 0.0, it.lon ?: 0.0,
                            "%.1fs".format(it.airSec), Pal.accent.toArgb(),
                            textSp = 11f))
                    }
                }
            }
        }
        ranked.forEachIndexed { i, j ->
            Row(Modifier.card(12), horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                    // The top three ranks get a 28 dp medal, and the rest get a 10 dp dot.
                    val rankName = if (i < 3) "medal.fill" else "circle.fill"
                    Ico(rankName, if (i < 3) 28.dp else 10.dp, medalColor(i))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    NumText("%.2f s in the air".format(j.airSec), 20f,
                        FontWeight.ExtraBold, Pal.text)
                    Footnote("Landing ${"%.1f".format(j.landingG)} g  ·  " +
                        "${Units.speed(j.kmh)}  ·  lap ${j.lap}")
                    BodyText("${fmtClock(j.timeSec)} into the session", 12f,
                        FontWeight.Normal, Pal.dim)
                }
            }
        }
        Footnote("Jump height isn't measured, only time in the air. Speed and landing " +
            "force are phone estimates.")
    }
}

// G-force trace card: the reading at the selected moment, the trace chart and the hardest hits.
@Composable
fun GTraceCard(session: Session) {
    val trace = session.gTrace
    if (trace.isEmpty()) {
        OlderSessionNote(
            "G-FORCE TRACE",
            "The g-force trace is saved for rides from version 1.8 on, while jump or crash detection is on.",
        )
        return
    }
    // Holds a trace time in seconds; it stays null until the chart reports a drag or a hit row is
    // tapped.
    var selected by remember(session.id) { mutableStateOf<Double?>(null) }
    // Up to five peaks of at least 2.5 g, each at least 10 s from a stronger one.
    val hits = remember(session.id) {
        // Samples are taken strongest first, and takeWhile stops at the first one under 2.5 g, so
        // each kept sample is 10 s from every stronger kept one; for example, 6.0 g at 100 s, 5.5
        // g at 105 s and 4.0 g at 130 s keep 100 s and 130 s.
        trace.sortedByDescending { it.g }
            .takeWhile { it.g >= 2.5 }
            .fold(mutableListOf<GSample>()) { out, sample ->
                if (out.size < 5 && out.none { abs(it.t - sample.t) < 10.0 }) out += sample
                out
            }
    }
    val current = selected
    // The readout is the sample whose time is closest to the selection, and the non-empty check
    // above means one always exists.
    val readout = current?.let { location -> trace.minByOrNull { abs(it.t - location) } }

    Column(
        modifier = Modifier.card(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Caption("G-FORCE TRACE")
            Spacer(Modifier.weight(1f))
            if (readout != null) NumText(
                "${fmtClock(readout.t)}  ·  ${"%.1f".format(readout.g)} g  ·  ${Units.speed(readout.kmh)}",
                size = 13f, weight = FontWeight.Bold, color = Pal.accent, maxLines = 1,
            )
        }
        key(session.id) {
            // The factory hands the trace and a callback that writes selected to the chart; update
            // pushes the selection back and invalidates the view so it redraws.
            AndroidView(
                factory = { context -> GChartView(context, trace) { selected = it } },
                modifier = Modifier.fillMaxWidth().height(170.dp),
                update = {
                    it.selected = selected
                    it.invalidate()
                },
            )
        }
        if (hits.isNotEmpty()) {
            Caption("HARDEST HITS")
            hits.forEach { hit ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selected = hit.t },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f)) { NumText(fmtClock(hit.t), 15f, FontWeight.Normal, Color.White) }
                    NumText(
                        "${"%.1f".format(hit.g)} g", 15f, FontWeight.ExtraBold,
                        if (hit.g >= 9.0) Pal.bad else Pal.accent,
                    )
                    Box(Modifier.width(80.dp), contentAlignment = Alignment.CenterEnd) {
                        BodyText(Units.speed(hit.kmh), 13f, FontWeight.Normal, Pal.dim, maxLines = 1)
                    }
                }
            }
        }
        Footnote(
            "The highest reading in each half second. Drag across the graph to read a moment. Rough, bumpy riding reads high. Speed is GPS speed at that moment.",
        )
    }
}
