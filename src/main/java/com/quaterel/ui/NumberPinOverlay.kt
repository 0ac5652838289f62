/*
 * Draws a filled coloured circle with a bold black number centred on it at a fixed latitude and
 * longitude on an osmdroid map, scaled by screen density.
 */
package com.quaterel.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** Coloured circle with a number, drawn at a map position. */
class NumberPinOverlay(
    private val lat: Double,
    private val lon: Double,
    private val number: String,
    private val color: Int,
) : Overlay() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pt = Point()
    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Skipping the shadow pass draws the pin only once per frame.
        if (shadow) return
        val d = mapView.context.resources.displayMetrics.density
        // Writes the screen pixel position into the reused pt.
        mapView.projection.toPixels(GeoPoint(lat, lon), pt)
        fill.color = color
        // The radius is 12 dp, so 24 px at density 2.
        canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), 12f * d, fill)
        text.color = Color.BLACK
        text.textAlign = Paint.Align.CENTER
        text.isFakeBoldText = true
        text.textSize = 13f * d
        // Moving the baseline 4.5 dp below the centre makes the text look vertically centred in
        // the circle.
        canvas.drawText(number, pt.x.toFloat(), pt.y + 4.5f * d, text)
    }
}
