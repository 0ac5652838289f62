/*
 * Draws a map label as a rounded pill centred on a fixed geo point, with text and an optional bolt
 * glyph. Each draw pass converts the point to screen pixels and scales every size by screen
 * density. It then paints the pill, then the bolt, then the text. The two Paints and the Point are
 * reused and changed on every draw.
 */
package com.quaterel.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Draws a bold text label on a filled rounded pill centred on a geo point, optionally with a
 * lightning-bolt icon in front of the text.
 */
class LabelOverlay(
    private val lat: Double,
    private val lon: Double,
    private val label: String,
    private val color: Int,
    private val textColor: Int = Color.BLACK,
    private val bolt: Boolean = false,
    private val textSp: Float = 12f,
) : Overlay() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pt = Point()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Draws only in the normal pass, so the label is not painted twice.
        if (shadow) return
        val d = mapView.context.resources.displayMetrics.density
        mapView.projection.toPixels(GeoPoint(lat, lon), pt)

        text.textSize = textSp * d
        text.isFakeBoldText = true
        text.textAlign = Paint.Align.LEFT
        text.color = textColor
        // The bolt takes 12dp of width, and the text is padded by 8dp on each side.
        val icon = if (bolt) 12f * d else 0f
        val w = text.measureText(label) + icon + 16f * d
        // With textSp 12 and density 2, the height is (12+10)*2 = 44px. The corner radius of h/2 =
        // 22px makes both ends fully round.
        val h = (textSp + 10f) * d
        val x = pt.x.toFloat()
        val y = pt.y.toFloat()

        // The colour is set again on each draw because the bolt step below changes the shared fill
        // to textColor.
        fill.color = color
        canvas.drawRoundRect(x - w / 2, y - h / 2, x + w / 2, y + h / 2, h / 2, h / 2, fill)

        var tx = x - w / 2 + 8f * d
        if (bolt) {
            val b = Path().apply {
                // The bolt polygon sits in an 8dp by 12dp box that starts at the left padding and
                // is centred on y.
                moveTo(tx + 5.5f * d, y - 6f * d); lineTo(tx + 1f * d, y + 1f * d)
                lineTo(tx + 4f * d, y + 1f * d); lineTo(tx + 3f * d, y + 6f * d)
                lineTo(tx + 8f * d, y - 1f * d); lineTo(tx + 5f * d, y - 1f * d); close()
            }
            fill.color = textColor
            canvas.drawPath(b, fill)
            tx += icon
        }
        // A baseline at 0.35 of the text size below the centre puts the text roughly in the middle
        // of the pill vertically.
        canvas.drawText(label, tx, y + textSp * 0.35f * d, text)
    }
}
