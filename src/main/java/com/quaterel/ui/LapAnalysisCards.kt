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

// ── map card: satellite map around the given points; the caller adds its own overlays ──
@Composable
fun SatMap(
    points: List<GeoPoint>,
    height: Dp = 260.dp,
    corner: Dp = 18.dp,
    add: MapView.(Float) -> Unit,
) {
    // The map is built only in factory. With an empty update, later changes to points don't redraw
    // it.
    AndroidView(
        factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(MapTiles.satellite)
                setMultiTouchControls(true)
                zoomController.setVisibility(
                    CustomZoomButtonsController.Visibility.NEVER,
                )
                controller.setZoom(16.0)
                // Centres on the middle point, e.g. index 2 of 5. The empty check avoids an
                // out-of-range index.
                if (points.isNotEmpty()) controller.setCenter(points[points.size / 2])
                // the caller gets the screen density to size its overlays
                add(ctx.resources.displayMetrics.density)
                // Fitting the box needs the view's measured size, so it waits for the first
                // layout. Scaling by 1.4 leaves a margin around the points.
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
            .clip(RoundedCornerShape(corner)),
    )
}

private fun ll(p: LatLon) = GeoPoint(p.lat, p.lon)

// index of the best lap, clamped to the lap list; 0 when there is no best lap
private fun Session.bestIndex(): Int {
    val target = bestLap ?: return 0
    val idx = laps.indexOfFirst { it.seconds == target }
    // indexOfFirst gives -1 when no lap matches, which becomes 0. The max keeps the range valid
    // with no laps: size 0 gives coerceIn(0, 0).
    return idx.coerceIn(0, max(laps.size - 1, 0))
}

private fun Session.hasPaths() = laps.any { it.path.size >= 2 }

// ── note card with a caption and a dimmed body ──
@Composable
private fun OlderSessionNote(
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
private fun Footnote(
    text: String,
    color: Color = Pal.dim,
) {
    BodyText(text, 13f, FontWeight.Normal, color)
}
