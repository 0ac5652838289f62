/*
 * Draws a filled, white-edged circle at a fixed coordinate on an osmdroid map, with an optional
 * faint halo and an optional bold white label above it. Radius, stroke and text sizes are in dp
 * and are scaled by screen density on each draw, and the three paints are reused across frames.
 */
package com.quaterel.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** Simple colored dot with optional label at a coordinate. */
class DotOverlay(
    private val lat: Double, private val lon: Double, private val color: Int,
    private val label: String? = null, private val radiusDp: Float = 9f, private val ring: Boolean = false,
) : Overlay() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pt = Point()
    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Drawing only in the non-shadow pass keeps the dot from being drawn twice.
        if (shadow) return
        val d = mapView.context.resources.displayMetrics.density
        mapView.projection.toPixels(GeoPoint(lat, lon), pt)
        val r = radiusDp * d
        fill.color = color; fill.style = Paint.Style.FILL
        edge.color = Color.WHITE; edge.style = Paint.Style.STROKE; edge.strokeWidth = 2.5f * d
        // The halo keeps the color's RGB but sets alpha to 0x33, so 0xFFFF0000 becomes 0x33FF0000,
        // drawn at 2.6 times the radius.
        if (ring) { val g = Paint(Paint.ANTI_ALIAS_FLAG); g.color = (color and 0xFFFFFF) or 0x33000000; canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r * 2.6f, g) }
        canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, fill); canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, edge)
        label?.let {
            text.color = Color.WHITE; text.textAlign = Paint.Align.CENTER; text.textSize = 12f * d; text.isFakeBoldText = true
            canvas.drawText(it, pt.x.toFloat(), pt.y - r - 4 * d, text)
        }
    }
}
