/*
 * Shows a live satellite map with ride and lap overlays, a speed and timer HUD, map control
 * buttons, a crash alert banner and hazard sheets. LiveMapScreen keeps local UI state: follow
 * mode, the MapView reference, a pending hazard drop point and the tapped hazard pin. The
 * AndroidView update callback sets the map rotation and calls drawLiveMap, which clears and
 * rebuilds every overlay from AppCore.group, the tracker's lap, HazardStore and Cfg. Focusing the
 * map from Nav, Fit and the crash "Show" button all switch follow off. While follow is on, each
 * redraw recentres the map on the rider.
 */
package com.quaterel.ui

import android.graphics.DashPathEffect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.HazardKind
import com.quaterel.core.HazardPin
import com.quaterel.core.HazardStore
import com.quaterel.core.Units
import com.quaterel.core.cardinal
import com.quaterel.core.fmtClock
import com.quaterel.core.metresBetween

import kotlin.math.roundToLong

import kotlinx.coroutines.delay

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView

/**
 * The follow flag controls three things: heading-up rotation, recentring inside drawLiveMap, and
 * whether Pin uses the rider's own fix or the map centre.
 */
@Composable
fun LiveMapScreen() {
    val rev = AppCore.rev
    val group = AppCore.group
    val lap = AppCore.tracker.lap

    var follow by remember { mutableStateOf(true) }
    // Holds the MapView created by the factory, so effects and buttons can drive its controller.
    // It is null before the factory runs and after dispose, so every use is null-safe.
    var mapView by remember { mutableStateOf<MapView?>(null) }
    // Holds the coordinates handed to HazardDropSheet. It stays null when no position could be
    // found, and the sheet still opens.
    var dropAt by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var showDrop by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf<HazardPin?>(null) }
    val headingUp = Cfg.headingUp
    val gloves = Cfg.glovesMode

    // Centre the map on a location requested from elsewhere in the app.
    LaunchedEffect(Nav.mapFocus) {
        // The effect reruns only when Nav.mapFocus changes. If the map does not exist yet, the
        // request is left in place. Setting it to null once handled stops the same focus from
        // being applied twice.
        val mf = Nav.mapFocus
        val mv = mapView
        if (mf != null && mv != null) {
            // Follow must go off first; otherwise the next drawLiveMap would animate back to the
            // rider.
            follow = false
            mv.controller.setZoom(17.5)
            mv.controller.animateTo(GeoPoint(mf.first, mf.second))
            Nav.mapFocus = null
        }
    }

    // Detach the map when leaving the screen.
    DisposableEffect(Unit) { onDispose { mapView?.onDetach(); mapView = null } }

    // Layers from bottom to top: the map, the centre crosshair, the HUD and controls column, then
    // the imagery attribution.
    Box(Modifier.fillMaxSize()) {
        // The factory runs once and publishes the view through mapView. The update lambda runs on
        // recomposition. It resumes the map and rotates it by the negated course only when
        // heading-up and follow are both on, so a course of 90° gives an orientation of -90 and
        // travel points up. Then it redraws all overlays.
        AndroidView(
            factory = { ctx ->
                MapView(ctx).apply {
                    setTileSource(MapTiles.satellite)
                    setMultiTouchControls(true)
                    setTilesScaledToDpi(true)
                    zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                    controller.setZoom(17.0)
                    val lat = AppCore.group.myLat; val lon = AppCore.group.myLon
                    // Centres on the last known fix if both coordinates exist; otherwise it uses a
                    // fixed fallback coordinate.
                    if (lat != null && lon != null) controller.setCenter(GeoPoint(lat, lon))
                    else controller.setCenter(GeoPoint(51.5, -0.12))
                    mapView = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { mv ->
                mv.onResume()
                // Heading-up only while following
                val bearing = if (headingUp && follow) -(lap.courseDeg?.toFloat() ?: 0f) else 0f
                mv.setMapOrientation(bearing)
                drawLiveMap(mv, follow, headingUp, { pin = it }, rev)
            },
        )

        // The crosshair appears only when not following. It marks the map centre that Pin then
        // uses.
        if (!follow) Box(Modifier.align(Alignment.Center)) { Ico("plus", 26.dp, Color.White.copy(alpha = 0.8f)) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .tabBarInset()
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weight spacer pushes the button column to the right edge, and its 56 dp top
            // padding keeps it clear of the attribution line.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                MapHud()
                Box(Modifier.weight(1f))
                Column(
                    Modifier.padding(top = 56.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    RoundMapButton(
                        if (follow) "location.fill" else "location", "Follow",
                        if (follow) Pal.accent else Color.White, gloves,
                    ) {
                        // Turning follow on animates to the own fix right away instead of waiting
                        // for the next redraw. Turning it off leaves the map where it is.
                        follow = !follow
                        if (follow) group.myLat?.let { la -> group.myLon?.let { lo ->
                            mapView?.controller?.animateTo(GeoPoint(la, lo)) } }
                    }
                    // Fit appears only in ride mode with at least two route points. boundsOf may
                    // return null, and then the tap does nothing. The box is enlarged by a factor
                    // of 1.3 so the route keeps a margin.
                    if (Cfg.rideMode && lap.routeSoFar().size > 1) {
                        RoundMapButton("arrow.up.left.and.arrow.down.right", "Fit", Color.White, gloves) {
                            val box = boundsOf(lap.routeSoFar().map { GeoPoint(it.lat, it.lon) })
                            if (box != null) { follow = false; mapView?.zoomToBoundingBox(box.increaseByScale(1.3f), true) }
                        }
                    }
                    RoundMapButton("mappin.and.ellipse", "Pin", Sys.orange, gloves) {
                        // While following, the drop point is the own fix, or null if either
                        // coordinate is missing. Otherwise it is the current map centre.
                        dropAt = if (follow) group.myLat?.let { la -> group.myLon?.let { lo -> la to lo } }
                        else mapView?.mapCenter?.let { it.latitude to it.longitude }
                        showDrop = true
                    }
                    RoundMapButton("point.topleft.down.to.point.bottomright.curvepath", "Offline", Color.White, gloves) {
                        Nav.push(Dest.Page("offlinemap"))
                    }
                    // The heading setting is written to Cfg, then Bus.changed() is called; this
                    // lambda does not change the local state.
                    RoundMapButton(
                        if (headingUp) "location.north.line.fill" else "location.north.line", "Heading",
                        if (headingUp) Pal.accent else Color.White, gloves,
                    ) { Cfg.headingUp = !headingUp; Bus.changed() }
                }
            }
            // This flexible spacer pushes the crash banner and the bottom controls down to the
            // screen bottom.
            Box(Modifier.weight(1f))

            // Crash alert banner
            val crash = group.crashSpot
            // The banner shows only while the group holds a crash spot.
            if (crash != null) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        .background(Color(3860077094), Look.shape(18f)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Ico("exclamationmark.triangle.fill", 22.dp, Pal.bad)
                    Column(Modifier.weight(1f)) {
                        // An empty rider name falls back to the generic "A rider".
                        BodyText(
                            "${if (crash.name.isEmpty()) "A rider" else crash.name} went down",
                            15f, FontWeight.Bold,
                        )
                        val cl = crash.lat; val clo = crash.lon
                        val mla = group.myLat; val mlo = group.myLon
                        // The distance line needs both crash coordinates and the own fix.
                        // metresBetween gives metres, which Units.dist formats.
                        if (cl != null && clo != null && mla != null && mlo != null) {
                            BodyText(
                                "${Units.dist(metresBetween(mla, mlo, cl, clo))} away",
                                13f, FontWeight.SemiBold, Pal.dim,
                            )
                        }
                    }
                    // "Show" acts only when both crash coordinates exist. It turns off follow,
                    // zooms to 17.5 and animates there.
                    SmallButton("Show", Pal.bad, Color.White) {
                        crash.lat?.let { cl -> crash.lon?.let { clo ->
                            follow = false
                            mapView?.controller?.setZoom(17.5)
                            mapView?.controller?.animateTo(GeoPoint(cl, clo))
                        } }
                    }
                    // Clears the group's crash spot, then calls Bus.changed().
                    SmallButton("Clear") { group.clearCrashSpot(); Bus.changed() }
                }
            }

            FlagButton()
            Spacer(Modifier.height(8.dp))
            // Ride mode shows RideButton with argument 56; otherwise it shows the lap ActionBar.
            if (Cfg.rideMode) RideButton(56) else ActionBar()
        }

        // The attribution text sits at top centre over the map, below the status bar.
        BodyText(
            "Imagery: Esri, Maxar, Earthstar Geographics",
            9f, FontWeight.Medium, Color.White.copy(alpha = 0.55f),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 1.dp),
        )
    }

    // Both sheets sit outside the Box and reset their state through the dismiss callbacks. The
    // drop sheet may get null coordinates.
    if (showDrop) HazardDropSheet(dropAt?.first, dropAt?.second) { showDrop = false; dropAt = null }
    // pin is set when a hazard badge is tapped, through the onPin callback passed to drawLiveMap.
    pin?.let { HazardPinSheet(it, group.myLat, group.myLon) { pin = null } }
}

// ---- HUD ----
@Composable private fun MapHud() {
    AppCore.rev
    val tracker = AppCore.tracker
    val lap = tracker.lap
    val shape = Look.shape(22f)
    Column(
        Modifier.width(172.dp)
            .background(Color(3423605791), shape)
            .border(1.dp, Brush.linearGradient(listOf(Pal.accent.copy(alpha = 0.35f), Color.White.copy(alpha = 0.06f))), shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The large speed number and the unit label both come from Units, so they follow the
            // same unit setting.
            NumText("${Units.speedNumber(lap.speedKmh)}", 46f, FontWeight.ExtraBold)
            CapText(
                Units.speedUnit(), 12f, FontWeight.Bold, Pal.dim, 0.8f,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        // The course line shows only when a course is known. For example, 93.6 is drawn as its
        // cardinal label followed by 94°.
        lap.courseDeg?.let { c ->
            NumText("${cardinal(c)} ${c.roundToLong()}°", 14f, FontWeight.Bold, Pal.dim)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.2f)))
        if (Cfg.rideMode) {
            Caption(if (tracker.sessionRunning) "RIDING" else "READY")
            // While a session runs, the loop refreshes nowMs once per second. Keying on
            // sessionRunning restarts the loop when a session starts, and the loop ends at its
            // next check after the session stops.
            var nowMs by remember { mutableStateOf(Clock.now()) }
            LaunchedEffect(tracker.sessionRunning) {
                while (tracker.sessionRunning) { nowMs = Clock.now(); delay(1000) }
            }
            if (tracker.sessionRunning)
                // Elapsed seconds are (nowMs − sessionStartMs) / 1000. For example, 65,000 ms
                // gives 65.0, which fmtClock formats.
                NumText(fmtClock((nowMs - lap.sessionStartMs) / 1000.0), 30f, FontWeight.Bold)
            else
                NumText("0:00", 30f, FontWeight.Bold, Pal.dim)
            NumText(Units.longDist(lap.distanceM), 17f, FontWeight.Bold)
            // Ascent is hidden below 3 m.
            if (lap.ascentM >= 3) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Ico("arrow.up.right", 13.dp, Pal.dim)
                    BodyText(Units.dist(lap.ascentM), 13f, FontWeight.SemiBold, Pal.dim)
                }
            }
        } else {
            // Outside ride mode, the HUD shows lap timing instead: the lap number while timing,
            // the live timer, and the delta badge.
            Caption(if (lap.timing) "LAP ${lap.lapNumber}" else "READY")
            LiveLapTimer(30f)
            DeltaBadge(lap.liveDelta, 20f)
        }
        SpeedLegend(Cfg.gaugeMax)
        // The TEST chip marks that the lap is in test mode, the same flag that draws the dashed
        // test loop.
        if (lap.testMode) Chip("TEST", Pal.accent)
    }
}

/**
 * Draws 11 colour stops, sampled by speedColor at 0%, 10%, …, 100% of gaugeMax. With gaugeMax 200
 * the samples are at 0, 20, …, 200. Labels mark 0 and gaugeMax at the two ends.
 */
@Composable fun SpeedLegend(gaugeMax: Double) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Canvas(Modifier.fillMaxWidth().height(8.dp)) {
            val stops = (0..10).map { Color(speedColor(it / 10.0 * gaugeMax, gaugeMax)) }
            drawRoundRect(
                brush = Brush.horizontalGradient(stops),
                cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
            )
        }
        Row(Modifier.fillMaxWidth()) {
            BodyText("0", 10f, FontWeight.SemiBold, Pal.dim, Modifier.weight(1f))
            BodyText(Units.speed(gaugeMax), 10f, FontWeight.SemiBold, Pal.dim)
        }
    }
}

@Composable private fun RoundMapButton(
    icon: String, word: String, tint: Color, gloves: Boolean, onClick: () -> Unit,
) {
    // Gloves mode enlarges buttons from 48 to 72 dp for easier hits. The word makes it a pill.
    val s = if (gloves) 72.dp else 48.dp
    // The height is fixed and the width follows the icon and word. Padding comes after clickable,
    // so the whole pill responds to taps.
    Row(
        Modifier.height(s).clip(CircleShape).background(Color(3423605791), CircleShape)
            .border(1.dp, Color.White.copy(alpha = 0.12f), CircleShape)
            .clickable { onClick() }.padding(horizontal = if (gloves) 20.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) { Ico(icon, if (gloves) 26.dp else 18.dp, tint); BodyText(word, if (gloves) 17f else 14f, FontWeight.Bold, tint, maxLines = 1) }
}

// ---- Overlays ----
private fun drawLiveMap(
    mv: MapView, follow: Boolean, headingUp: Boolean,
    onPin: (HazardPin) -> Unit, rev: Int,
) {
    // Each call clears the overlays and adds them again in order, so later ones draw on top: test
    // loop, route, start line, hazards, riders, ghost, lost riders, crash spot, then own position.
    // It ends with invalidate.
    val group = AppCore.group; val tracker = AppCore.tracker; val lap = tracker.lap
    val density = mv.context.resources.displayMetrics.density
    val accent = Pal.accent.toArgb()
    mv.overlays.clear()

    // Test path, closed into a loop and dashed
    val simPath = tracker.test.path
    // The loop needs at least three points. The first point is appended to close it, so 4 points
    // become 5 vertices.
    if (lap.testMode && simPath.size >= 3) {
        val pts = (simPath + simPath[0]).map { GeoPoint(it.first, it.second) }
        val simLine = polyline(pts, 0xFF00FFFF.toInt(), 3f * density)
        simLine.outlinePaint.pathEffect = DashPathEffect(floatArrayOf(density * 6f, density * 6f), 0f)
        mv.overlays.add(simLine)
    }
    // Ride route
    for (o in routeOverlays(lap.routeSoFar().takeLast(if (Cfg.rideMode) 3000 else 800), 5f * density, Cfg.gaugeMax))
        // The route is capped to its last 3000 points in ride mode and 800 otherwise. It is
        // coloured against Cfg.gaugeMax, matching SpeedLegend.
        mv.overlays.add(o)
    // Start line
    val line = lap.line
    // The start line and its checkered flag badge are drawn only outside ride mode.
    if (!Cfg.rideMode && line != null) {
        mv.overlays.add(startLineOverlay(line, density * 6f))
        mv.overlays.add(BadgeOverlay(line.lat, line.lon, 0f, 0, 28f, 0xFFFFFFFF.toInt(),
            0f, 0, "flag.checkered", 14f, 0xFF000000.toInt()))
    }
    // Hazards
    for (h in HazardStore.pins) {
        val info = HazardKind.info(h.kind)
        // Forces the alpha to opaque. The halo reuses the RGB with alpha 0x4D, so 0xFF9500 gives a
        // badge of 0xFFFF9500 and a halo of 0x4DFF9500. Pins with an author get personBadge. A tap
        // reports the pin through onPin.
        val argb = info.color.toInt() or 0xFF000000.toInt()
        mv.overlays.add(BadgeOverlay(h.lat, h.lon, 38f, (argb and 0x00FFFFFF) or 0x4D000000,
            26f, argb, 2f, 0, info.icon, 14f, personBadge = h.by != null, onTap = { onPin(h) }))
    }
    // Other riders
    for (r in group.riders) {
        // Each rider gets their colour with a translucent halo (alpha 0x59) and a speed label.
        val c = hexColor(r.color).toArgbInt()
        mv.overlays.add(BadgeOverlay(r.lat, r.lon, 32f, (c and 0x00FFFFFF) or 0x59000000,
            14f, c, 3f, 0, null, 0f, 0, 0f, Units.speed(r.kmh)))
    }
    // Ghost
    val gla = lap.ghostLat; val glo = lap.ghostLon
    // The ghost is drawn only outside ride mode, with showGhost on and both coordinates known.
    if (!Cfg.rideMode && Cfg.showGhost && gla != null && glo != null)
        mv.overlays.add(BadgeOverlay(gla, glo, 34f, 0x4DFFFFFF, 0f, 0, 0f, 0,
            "figure.outdoor.cycle", 15f))
    // Lost riders
    for (l in group.lost)
        mv.overlays.add(BadgeOverlay(l.lat, l.lon, 0f, 0, 22f, Sys.purple.toArgb(),
            0f, 0, "questionmark", 13f))
    // Crash spot
    group.crashSpot?.let { cp ->
        val clat = cp.lat; val clon = cp.lon
        if (clat != null && clon != null)
            // The crash spot uses the largest halo, in red.
            mv.overlays.add(BadgeOverlay(clat, clon, 56f, 0x59FF3B30, 40f, 0xFFFF3B30.toInt(),
                3f, 0, "exclamationmark.triangle.fill", 20f))
    }
    // Me
    val mla = group.myLat; val mlo = group.myLon
    if (mla != null && mlo != null) {
        val course = lap.courseDeg
        // The heading arrow shows only when a course is known. Its rotation adds mapOrientation to
        // the course, so in heading-up follow mode a course of 90 plus an orientation of -90 gives
        // 0 and the arrow points up.
        mv.overlays.add(BadgeOverlay(mla, mlo, 36f, accent and 0x00FFFFFF or 0x59000000,
            0f, 0, 0f, 0, if (course != null) "location.north.fill" else null, 20f,
            (accent and 0x00FFFFFF) or 0xE6000000.toInt(),
            iconRotate = (course?.toFloat() ?: 0f) + mv.mapOrientation))
        // The white dot with an accent ring is added after the halo, so it draws on top of it.
        mv.overlays.add(BadgeOverlay(mla, mlo, 0f, 0, 16f, 0xFFFFFFFF.toInt(), 4f, accent))
        // While following, every redraw recentres on the own fix.
        if (follow) mv.controller.animateTo(GeoPoint(mla, mlo))
    }
    mv.invalidate()
}

/**
 * A private alias for toArgb, used on the result of hexColor.
 */
private fun Color.toArgbInt(): Int = toArgb()
