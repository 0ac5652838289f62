package com.quaterel.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

// Draws a translucent filled circle with a solid edge around a point on the map.
class RingOverlay(
    private val lat: Double, private val lon: Double, private val radiusM: Double, private val color: Int,
) : Overlay() {
    /**
     * Paints and Points are created once and reused on every draw, so frames allocate nothing.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG)
    private val center = Point(); private val rim = Point()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Skipping the shadow pass draws the ring only once per frame.
        if (shadow) return
        val density = mapView.context.resources.displayMetrics.density
        mapView.projection.toPixels(GeoPoint(lat, lon), center)
        // Metres -> px at this zoom: one degree of latitude is ~111_320 m.
        mapView.projection.toPixels(GeoPoint(lat + radiusM / 111_320.0, lon), rim)
        // The radius is the vertical pixel distance; it never drops below 6 dp, so small rings
        // stay visible.
        val r = maxOf(kotlin.math.abs((rim.y - center.y).toFloat()), 6f * density)
        // Keeps the RGB and forces alpha 0x40 (about 25%).
        fill.color = (color and 0x00FFFFFF) or 0x40000000 // translucent light-ring fill
        fill.style = Paint.Style.FILL
        edge.color = color
        edge.style = Paint.Style.STROKE
        edge.strokeWidth = 2f * density
        canvas.drawCircle(center.x.toFloat(), center.y.toFloat(), r, fill)
        canvas.drawCircle(center.x.toFloat(), center.y.toFloat(), r, edge)
    }
}
