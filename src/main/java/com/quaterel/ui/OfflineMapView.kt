/*
 * Draws an offline north-up map on a Canvas, turning latitude and longitude into pixels around one
 * centre point with a flat local projection. Touch input writes zoom and pan into the shared
 * OfflineState. Each onDraw reads that state, picks a centre, fits a base scale to the trail and
 * outline, and multiplies it by zoom. Layers are painted in a fixed order, so later ones cover
 * earlier ones: grid, outline, trail, start/finish line, pins and markers, own position, then the
 * compass and scale bar. Dragging the map turns follow mode off.
 */
package com.quaterel.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.compose.ui.graphics.toArgb
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.GhostStore
import com.quaterel.core.HazardKind
import com.quaterel.core.HazardStore
import com.quaterel.core.LapPoint
import com.quaterel.core.TrackStore
import com.quaterel.core.TrailMode
import com.quaterel.core.Units
import com.quaterel.core.metresBetween
import kotlin.math.cos
import kotlin.math.sin

/** Canvas map with pan/zoom: grid, track outline and live pins. */
internal class OfflineMapView(ctx: Context, private val st: OfflineState, private val focusLostId: String?) : View(ctx) {
    /**
     * Every pixel size is written in dp and multiplied by this density.
     */
    private val d = ctx.resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * This stroke paint is shared by all drawing calls, so each user sets colour and width just
     * before drawing.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    /**
     * onDraw changes this paint's colour, size and alignment for the compass and scale bar, then
     * restores them so dot labels look the same every frame.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER; textSize = 11f * d }
    private var outline: List<LapPoint> = emptyList()
    /**
     * Pixels per metre for the current frame, equal to the base fit times zoom. It also decides
     * whether hazard labels are shown.
     */
    private var lastScale = 1f
    private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Zoom is multiplied by the pinch factor and clamped to 0.3..60. For example, zoom 50 with
        // factor 1.5 gives 75, which is clamped to 60.
        override fun onScale(detector: ScaleGestureDetector): Boolean { st.zoom = (st.zoom * detector.scaleFactor).coerceIn(0.3f, 60f); invalidate(); return true }
    })
    /**
     * dragId is the pointer whose movement pans the map, or -1 when there is none. lastX and lastY
     * hold its previous position for computing the move delta.
     */
    private var dragId = -1; private var lastX = 0f; private var lastY = 0f

    init {
        // The outline is loaded once, from the ghost points of the active track. It stays empty
        // when no ghost is stored.
        TrackStore.activeId.let { GhostStore.load(it)?.points }?.let { outline = it }
        // Turning follow off makes viewCenter centre on the focused lost rider instead of on the
        // user.
        if (focusLostId != null) st.follow = false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Stops a scrolling parent from taking over drags and pinches.
        parent?.requestDisallowInterceptTouchEvent(true)
        // The scale detector sees every event first. Its isInProgress flag then blocks panning
        // during a pinch.
        scaler.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { dragId = e.getPointerId(0); lastX = e.x; lastY = e.y }
            MotionEvent.ACTION_MOVE -> {
                // The map pans only with one finger, outside a pinch, and only when the first
                // pointer is the one being tracked.
                if (e.pointerCount == 1 && !scaler.isInProgress && dragId == e.getPointerId(0)) {
                    st.follow = false; st.panX += e.x - lastX; st.panY += e.y - lastY; invalidate()
                }
                // The last position is updated even when the map does not pan, so the next pan
                // does not jump.
                lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                // Tracking moves to index 0, or to index 1 when index 0 is the pointer changing. A
                // lifted pointer is still present in its POINTER_UP event, so this passes the drag
                // to a finger that stays down.
                val i = if (e.actionIndex == 0) 1 else 0
                if (i < e.pointerCount) { dragId = e.getPointerId(i); lastX = e.getX(i); lastY = e.getY(i) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragId = -1
        }
        return true
    }

    /**
     * Returns the user's position only when both latitude and longitude are known.
     */
    private fun me(): Pair<Double, Double>? { val g = AppCore.group; val my = g.myLat; val mo = g.myLon; return if (my != null && mo != null) my to mo else null }
    /**
     * Each triple is latitude, longitude and km/h. Trail mode uses the last 1500 crumbs, and
     * otherwise the last 800 points of the current lap route.
     */
    private fun trailPoints(): List<Triple<Double, Double, Double>> =
        if (TrailMode.active) TrailMode.crumbs.takeLast(1500).map { Triple(it.lat, it.lon, it.kmh) }
        else AppCore.tracker.lap.routeSoFar().takeLast(800).map { Triple(it.lat, it.lon, it.kmh) }

    /**
     * Picks the centre in priority order: the focused lost rider when not following, then the
     * user's position, then the newest trail point, then the first outline point, then a fixed
     * default coordinate.
     */
    private fun viewCenter(): Pair<Double, Double> {
        val lost = AppCore.group.lost.firstOrNull { it.id == focusLostId }
        if (lost != null && !st.follow) return lost.lat to lost.lon
        val m = me()
        if (st.follow) { if (m != null) return m }
        if (m != null) return m
        trailPoints().lastOrNull()?.let { return it.first to it.second }
        outline.firstOrNull()?.let { return it.lat to it.lon }
        return -37.8136 to 144.9631
    }

    /**
     * Returns pixels per metre so that the trail or outline point farthest from the centre fits
     * within 85% of half the shorter side. The span is never below 200 m. For example, a 1080x1920
     * view with a 500 m span gives 540*0.85/500 ≈ 0.92.
     */
    private fun baseScale(w: Int, h: Int, c: Pair<Double, Double>): Float {
        var span = 200.0
        trailPoints().forEach { span = maxOf(span, metresBetween(c.first, c.second, it.first, it.second)) }
        outline.forEach { span = maxOf(span, metresBetween(c.first, c.second, it.lat, it.lon)) }
        // Follow mode caps the auto-fit extent at 500 m; every mode is capped at 20 km.
        if (st.follow) span = minOf(span, 500.0)
        span = minOf(span, 20000.0)
        return (minOf(w, h) / 2.0 * 0.85 / span).toFloat()
    }

    /**
     * Fewer than two points draw nothing. Otherwise all points go into one path.
     */
    private fun line(c: Canvas, pr: Proj, pts: List<Pair<Double, Double>>, color: Int, width: Float) {
        if (pts.size < 2) return
        stroke.color = color; stroke.strokeWidth = width
        val path = Path().apply { moveTo(pr.x(pts[0].first, pts[0].second), pr.y(pts[0].first, pts[0].second)) }
        for (i in 1 until pts.size) path.lineTo(pr.x(pts[i].first, pts[i].second), pr.y(pts[i].first, pts[i].second))
        c.drawPath(path, stroke)
    }

    private fun dot(c: Canvas, x: Float, y: Float, color: Int, r: Float, label: String? = null) {
        // The halo keeps the RGB of the colour and sets alpha to 0x4D, drawn as a circle 4dp
        // larger than the dot.
        fill.style = Paint.Style.FILL; fill.color = color and 0xFFFFFF or 0x4D000000
        c.drawCircle(x, y, r + 4 * d, fill); fill.color = color
        c.drawCircle(x, y, r, fill); stroke.color = Color.WHITE; stroke.strokeWidth = 2 * d
        c.drawCircle(x, y, r, stroke)
        // The label is centred 8dp above the top of the dot.
        label?.let { c.drawText(it, x, y - r - 8 * d, text) }
    }

    override fun onDraw(c: Canvas) {
        val w = width; val h = height
        c.drawColor(0xFF0D0F14.toInt())
        val ctr = viewCenter()
        lastScale = baseScale(w, h, ctr) * st.zoom
        // The projection origin is the view centre shifted by pan, so panning moves the map by
        // screen pixels at any zoom.
        val pr = Proj(ctr.first, ctr.second, lastScale, w / 2f + st.panX, h / 2f + st.panY)

        val lap = AppCore.tracker.lap
        val g = AppCore.group

        // grid — adapt step so lines stay readable at any zoom
        var step = if (100f * lastScale < 12f * d) 1000f else 100f
        step *= lastScale
        // No grid is drawn when the line spacing is 8dp or less.
        if (step > 8 * d) {
            stroke.color = 0x0DFFFFFF
            stroke.strokeWidth = 1f
            // The double modulo aligns the grid to the projection origin and keeps the first line
            // in [0, step) when cx is negative. For example, cx=-30 and step=100 give 70.
            var gx = ((pr.cx % step) + step) % step
            while (gx < w) { c.drawLine(gx, 0f, gx, h.toFloat(), stroke); gx += step }
            var gy = ((pr.cy % step) + step) % step
            while (gy < h) { c.drawLine(0f, gy, w.toFloat(), gy, stroke); gy += step }
        }

        // track outline (ghost)
        line(c, pr, outline.map { it.lat to it.lon }, 0x40FFFFFF, 10f * d)
        val trail = trailPoints()
        if (TrailMode.active) {
            // Trail mode draws the crumbs as a single line.
            line(c, pr, trail.map { it.first to it.second }, 0xFFFFB020.toInt(), 4f * d)
        } else {
            // Lap mode draws the riders path (history, coloured by speed).
            stroke.strokeWidth = 4f * d
            // Each segment takes the speed colour of its end point. Cfg.gaugeMax is the reference
            // maximum.
            for (i in 1 until trail.size) {
                stroke.color = speedColor(trail[i].third, Cfg.gaugeMax)
                c.drawLine(pr.x(trail[i - 1].first, trail[i - 1].second), pr.y(trail[i - 1].first, trail[i - 1].second),
                    pr.x(trail[i].first, trail[i].second), pr.y(trail[i].first, trail[i].second), stroke)
            }
        }
        // Start/Finish line
        lap.line?.let { sl ->
            val h = Math.toRadians(sl.headingDeg)
            // Line runs perpendicular to travel: right = heading+90.
            val dx = cos(h); val dy = -sin(h)
            // Metres per degree of longitude shrink by cos(latitude). Latitude offsets here divide
            // by 111320.
            val dLon = cos(Math.toRadians(sl.lat)) * 111320.0
            val m = sl.halfWidthM
            // The two end points lie halfWidthM either side of the centre. At heading 0, dx=1 and
            // dy=0, so the line runs east-west.
            val pts = listOf(
                (sl.lat + m * dy / 111320.0) to (sl.lon + m * dx / dLon),
                (sl.lat - dy * m / 111320.0) to (sl.lon - dx * m / dLon),
            )
            line(c, pr, pts, Color.WHITE, 5f * d)
        }

        // hazard pins
        for (hz in HazardStore.pins) {
            // Alpha is forced to opaque. Names are shown only above 0.4 px per metre.
            val k = HazardKind.info(hz.kind)
            dot(c, pr.x(hz.lat, hz.lon), pr.y(hz.lat, hz.lon), 0xFF000000.toInt() or k.color.toInt(), 6f * d,
                if (lastScale > 0.4f) k.name else null)
        }
        // Trail origin marker, shown while a trail is active.
        val tStartLat = TrailMode.startLat; val tStartLon = TrailMode.startLon
        if (TrailMode.active && tStartLat != null && tStartLon != null) {
            dot(c, pr.x(tStartLat, tStartLon), pr.y(tStartLat, tStartLon), 0xFF2EB872.toInt(), 8f * d, "START")
        }
        // lost markers
        g.lost.forEach { l ->
            val age = ((Clock.now() - l.lastSeenMs) / 60000).toInt()
            dot(c, pr.x(l.lat, l.lon), pr.y(l.lat, l.lon), 0xFFAF52DE.toInt(), 8f * d, (l.name.ifEmpty { "Rider" }) + " ${age}m ago")
        }
        // riders
        g.riders.forEach { r ->
            val riderColor = try { hexColor(r.color).toArgb() } catch (e: Exception) { 0xFF1CB5D0.toInt() }
            dot(c, pr.x(r.lat, r.lon), pr.y(r.lat, r.lon),
                riderColor, 7f * d, r.name.ifEmpty { "Rider" })
        }
        // Crash / emergency — big red DOWN at the stored spot.
        g.crashSpot?.let { cs ->
            val (la, lo) = cs.lat to cs.lon
            if (la != null && lo != null) dot(c, pr.x(la, lo), pr.y(la, lo), 0xFFFF0000.toInt(), 10f * d, "DOWN")
        }
        // Ghost pace beacon.
        val gl = lap.ghostLat; val go = lap.ghostLon
        if (Cfg.showGhost && gl != null && go != null) {
            dot(c, pr.x(gl, go), pr.y(gl, go), 0xCCFFFFFF.toInt(), 6f * d, "GHOST")
        }
        // me — dot plus a tick pointing in the travel heading.
        me()?.let { m ->
            val mx = pr.x(m.first, m.second); val my = pr.y(m.first, m.second)
            val accent = Pal.accent.toArgb()
            dot(c, mx, my, accent, 8f * d)
            lap.courseDeg?.let { hd ->
                val h = Math.toRadians(hd - 90.0)
                stroke.color = accent; stroke.strokeWidth = 3f * d
                c.drawLine(mx, my, mx + d * 26f * cos(h).toFloat(), my + d * 26f * sin(h).toFloat(), stroke)
            }
        }

        // compass + scale
        text.color = 0x99FFFFFF.toInt(); text.textSize = 13f * d
        // The projection never rotates, so "N" is always at the top.
        c.drawText("N", 24f * d, 28f * d, text)
        text.color = Color.WHITE; text.textSize = 11f * d
        // Metres covered by 80dp. The floor on the scale prevents division by zero.
        val ideal80 = d * 80.0 / maxOf(lastScale.toDouble(), 0.0001)
        var nice = 5000.0
        // Picks the smallest listed distance that covers 80dp, or 5000 if none does. For example,
        // scale 1 with d=3 needs 240 m, so 500 is chosen.
        for (n in doubleArrayOf(5.0, 10.0, 20.0, 50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0)) if (n >= ideal80) { nice = n; break }
        val barW = (lastScale * nice).toFloat(); val bx = 14f * d; val by = h - 16f * d
        fill.color = 0x99000000.toInt()
        // The backdrop is widened by 62dp to fit the distance label.
        c.drawRoundRect(bx - 6 * d, by - 14 * d, bx + barW + 62 * d, by + 8 * d, 12 * d, 12 * d, fill)
        fill.color = Color.WHITE
        c.drawRect(bx, by - 2 * d, bx + barW, by + 1 * d, fill)
        text.textAlign = Paint.Align.LEFT
        c.drawText(Units.dist(nice), bx + barW + 6 * d, by + 3 * d, text)
        // Alignment is restored for the next frame's dot labels.
        text.textAlign = Paint.Align.CENTER
    }

    /**
     * Equirectangular projection around (oLat, oLon): east metres use cos(oLat), and north metres
     * are subtracted because screen y grows downward. (cx, cy) is the origin's pixel position.
     */
    private class Proj(val oLat: Double, val oLon: Double, val scale: Float, val cx: Float, val cy: Float) {
        fun x(lat: Double, lon: Double): Float = cx + (((lon - oLon) * 111320.0 * cos(Math.toRadians(oLat))).toFloat()) * scale
        fun y(lat: Double, lon: Double): Float = cy - (((lat - oLat) * 110540.0).toFloat()) * scale
    }
}
