package com.quaterel.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.view.MotionEvent

import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

// ── Map overlay ──────────────────────────────────────────────────────────────

/** Draws a styled marker (halo, disc, edge ring, icon, person chip, caption) at a geo point on the
 *  MapView. The badge is counter-rotated against the map's orientation so it stays upright. */
class BadgeOverlay(
    private val lat: Double,
    private val lon: Double,
    private val haloDp: Float = 0f,
    private val haloColor: Int = 0,
    private val discDp: Float = 0f,
    private val discColor: Int = 0,
    private val edgeDp: Float = 0f,
    private val edgeColor: Int = 0xFFFFFFFF.toInt(),
    private val icon: String? = null,
    private val iconDp: Float = 0f,
    private val iconColor: Int = 0xFFFFFFFF.toInt(),
    private val iconRotate: Float = 0f,
    private val caption: String? = null,
    private val personBadge: Boolean = false,
    private val onTap: (() -> Unit)? = null,
) : Overlay() {
    /**
     * Reused by every draw and tap check instead of being allocated per frame; the tap check also
     * overwrites pt.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pt = Point()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // osmdroid calls draw for a shadow pass and a normal pass, so skipping the shadow pass
        // draws the badge once.
        if (shadow) return
        // Sizes are in dp and scaled by density, e.g. discDp 24 at density 3 gives a radius of 36
        // px.
        val d = mapView.context.resources.displayMetrics.density
        mapView.projection.toPixels(GeoPoint(lat, lon), pt)
        val x = pt.x.toFloat(); val y = pt.y.toFloat()
        canvas.save()
        // Cancel the map's rotation: draw the whole badge upright at its screen point regardless of
        // the current map bearing.
        canvas.rotate(-mapView.mapOrientation, x, y)
        paint.style = Paint.Style.FILL
        // A size of zero skips that layer. The halo is drawn first so the disc covers its centre.
        if (haloDp > 0) { paint.color = haloColor; canvas.drawCircle(x, y, haloDp / 2 * d, paint) }
        if (discDp > 0) {
            paint.color = discColor; canvas.drawCircle(x, y, discDp / 2 * d, paint)
            // The edge is drawn only with a disc, on the disc's rim. Style goes back to FILL
            // because the paint is shared.
            if (edgeDp > 0) {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = edgeDp * d; paint.color = edgeColor
                canvas.drawCircle(x, y, discDp / 2 * d, paint); paint.style = Paint.Style.FILL
            }
        }
        icon?.let { drawIconAt(canvas, it, x, y, iconDp * d, iconColor, iconRotate) }
        if (personBadge) {                                   // white chip + person glyph at the upper right
            val ox = x + 12 * d; val oy = y - 12 * d
            paint.color = Color.WHITE; canvas.drawCircle(ox, oy, 7 * d, paint)
            drawIconAt(canvas, "person.fill", ox, oy, 8 * d, 0xFF000000.toInt())
        }
        caption?.let { cap ->
            text.textSize = 11 * d; text.isFakeBoldText = true; text.textAlign = Paint.Align.CENTER; text.color = Color.WHITE
            // The caption sits 2dp below the larger of halo and disc, padded 6dp each side, e.g.
            // disc 24dp at density 2 puts its top 26 px below y.
            val w = text.measureText(cap) + 12 * d; val h = 17 * d; val top = y + kotlin.math.max(haloDp, discDp) / 2 * d + 2 * d
            paint.color = 0xCC10141F.toInt(); canvas.drawRoundRect(x - w / 2, top, x + w / 2, top + h, h / 2, h / 2, paint)
            canvas.drawText(cap, x, top + h / 2 + 4 * d, text)
        }
        // Undoes the counter-rotation.
        canvas.restore()
    }

    // A tappable badge: report a tap within its hit radius to onTap.
    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        // Without a handler it returns false, so the tap passes on to other overlays.
        val tap = onTap ?: return false
        mapView.projection.toPixels(GeoPoint(lat, lon), pt)
        val d = mapView.context.resources.displayMetrics.density
        // The hit diameter is at least 30dp, so small badges stay tappable. A circle needs no
        // rotation correction.
        val hit = kotlin.math.max(kotlin.math.max(haloDp, discDp), 30f) / 2 * d
        val dx = e.x - pt.x; val dy = e.y - pt.y
        if (dx * dx + dy * dy <= hit * hit) { tap(); return true }
        return false
    }
}
