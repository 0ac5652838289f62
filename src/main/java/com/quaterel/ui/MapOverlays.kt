/*
 * Builds osmdroid overlays and draws icons on a Canvas. routeOverlays splits a route into runs by
 * speed bucket. It colours each run with speedColor at the bucket's midpoint and builds each run
 * with polyline. startLineOverlay turns the start line's heading and half-width in metres into two
 * geo endpoints. drawIconAt paints IconBank paths defined in a 24-unit box at a chosen size and
 * rotation.
 */
package com.quaterel.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import androidx.compose.ui.graphics.asAndroidPath

import com.quaterel.core.Cfg
import com.quaterel.core.RoutePoint
import com.quaterel.core.StartLine

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

// --- Overlay helpers (Canvas drawing, no map tiles) ---

/** Polyline with the given points, stroke color and stroke width. */
fun polyline(points: List<GeoPoint>, color: Int, widthPx: Float) = Polyline().apply {
    setPoints(points)
    outlinePaint.color = color
    outlinePaint.strokeWidth = widthPx
}

/** Hue from red (top speed) to blue (standing still). */
fun speedColor(kmh: Double, topKmh: Double): Int =
    Color.HSVToColor(
        floatArrayOf(((1 - (kmh / max(topKmh, 1.0)).coerceIn(0.0, 1.0)) * 0.62 * 360).toFloat(), 0.9f, 1f)
    )

/** The route split into polylines, one per run of points in the same speed bucket. */
fun routeOverlays(route: List<RoutePoint>, widthPx: Float, maxSpeed: Double = Cfg.gaugeMax): List<Overlay> {
    // Fewer than two points cannot form a line, so there are no overlays.
    if (route.size < 2) return emptyList()
    val top = max(maxSpeed, 1.0)
    val buckets = 12
    // With a top of 60, 35 km/h gives 35/60*12 = 7. Speeds at or above the top would give 12,
    // which is clamped to 11.
    fun bucket(kmh: Double) = min(((kmh / top).coerceIn(0.0, 1.0) * buckets).toInt(), buckets - 1)
    // Bucket 7 is coloured as 7.5/12 of the top speed, so every segment in a bucket has one shared
    // colour.
    fun color(b: Int) = speedColor((b + 0.5) / buckets * top, top)

    val out = ArrayList<Overlay>()
    var seg = arrayListOf(GeoPoint(route[0].lat, route[0].lon))
    var cur = bucket(route[0].kmh)
    for (p in route.drop(1)) {
        val b = bucket(p.kmh)
        val g = GeoPoint(p.lat, p.lon)
        // The point that changes the bucket closes the old segment and also starts the new one.
        // Adjacent polylines therefore share an endpoint and leave no gap.
        seg.add(g)
        if (b != cur) {
            out.add(polyline(seg, color(cur), widthPx))
            seg = arrayListOf(g)
            cur = b
        }
    }
    // A single leftover point was already drawn as the end of the previous run.
    if (seg.size > 1) out.add(polyline(seg, color(cur), widthPx))
    return out
}

/** White line across the start, perpendicular to its heading. */
fun startLineOverlay(line: StartLine, widthPx: Float): Overlay {
    val heading = Math.toRadians(line.headingDeg)
    val cosH = cos(heading)
    // The direction of travel is (cos h, sin h) in north/east terms. The endpoints use (-sin h,
    // cos h), which is perpendicular to it. With heading 0 the line runs east-west.
    val negSinH = -sin(heading)
    val metersPerDegLat = 111320.0
    // Degrees of longitude get shorter by cos(latitude), so the same metre offset needs more
    // degrees away from the equator.
    val metersPerDegLon = cos(Math.toRadians(line.lat)) * metersPerDegLat
    fun end(sign: Double) = GeoPoint(
        line.lat + negSinH * sign * line.halfWidthM / metersPerDegLat,
        line.lon + sign * cosH * line.halfWidthM / metersPerDegLon,
    )
    return polyline(listOf(end(1.0), end(-1.0)), Color.WHITE, widthPx)
}

fun boundsOf(points: List<GeoPoint>): BoundingBox? {
    // Empty input gives null rather than a box.
    if (points.isEmpty()) return null
    return BoundingBox.fromGeoPoints(points)
}

/** Draws a 24x24 icon from the icon bank, centred on (cx, cy) and scaled to sizePx. */
fun drawIconAt(
    canvas: Canvas,
    name: String,
    cx: Float,
    cy: Float,
    sizePx: Float,
    color: Int,
    rotateDeg: Float = 0f,
) {
    // An unknown icon name draws nothing.
    val parts = IconBank.parts(name) ?: return
    val scale = sizePx / 24f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = color
    canvas.save()
    // The canvas is translated to the centre, then rotated, then shifted back by half the size, so
    // rotation turns around the icon's centre. The scale then maps 24 units to sizePx, so 48px
    // gives a scale of 2.
    canvas.translate(cx, cy)
    if (rotateDeg != 0f) canvas.rotate(rotateDeg)
    canvas.translate(-sizePx / 2f, -sizePx / 2f)
    canvas.scale(scale, scale)
    for (part in parts) {
        if (part.fill) {
            paint.style = Paint.Style.FILL
        } else {
            paint.style = Paint.Style.STROKE
            // The stroke width is in icon units and is also scaled by the canvas scale.
            paint.strokeWidth = part.stroke
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
        }
        canvas.drawPath(part.path.asAndroidPath(), paint)
    }
    // Restoring undoes the transforms so later drawing on this canvas is not affected.
    canvas.restore()
}
