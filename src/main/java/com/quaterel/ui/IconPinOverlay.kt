/*
 * Draws a pin of radius 15 dp at a fixed latitude and longitude, filled with color and edged in
 * white. On top goes the named IconBank glyph in white, scaled from a 24-unit icon space.
 */
package com.quaterel.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point

import androidx.compose.ui.graphics.asAndroidPath

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

// A colored map pin with an icon, drawn as an osmdroid Overlay. The position is projected on
// every draw, so the pin follows the map on pan and zoom.
internal class IconPinOverlay(
    private val lat: Double, private val lon: Double, private val icon: String, private val color: Int,
) : Overlay() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pt = Point()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Only the non-shadow pass draws, so the pin is painted once per frame.
        if (shadow) return
        val d = mapView.context.resources.displayMetrics.density
        mapView.projection.toPixels(GeoPoint(lat, lon), pt)
        val cx = pt.x.toFloat(); val cy = pt.y.toFloat()
        val r = 15f * d
        fill.color = color; canvas.drawCircle(cx, cy, r, fill)
        edge.style = Paint.Style.STROKE; edge.strokeWidth = 2f * d; edge.color = Color.WHITE
        canvas.drawCircle(cx, cy, r, edge)
        val parts = IconBank.parts(icon) ?: return
        // With density 2, r is 30 px, glyph is 37.5 px and k is 1.5625, so an icon stroke of 2
        // units renders about 3.1 px wide.
        val glyph = r * 1.25f
        val k = glyph / 24f
        // save and restore keep the translate and scale from reaching later drawing.
        canvas.save()
        canvas.translate(cx - glyph / 2f, cy - glyph / 2f)
        canvas.scale(k, k)
        ink.color = Color.WHITE
        for (p in parts) {
            // ink is shared across parts, so its style is set again for each part.
            if (p.fill) ink.style = Paint.Style.FILL
            else { ink.style = Paint.Style.STROKE; ink.strokeWidth = p.stroke; ink.strokeCap = Paint.Cap.ROUND; ink.strokeJoin = Paint.Join.ROUND }
            canvas.drawPath(p.path.asAndroidPath(), ink)
        }
        canvas.restore()
    }
}
