package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Session
import com.quaterel.core.consistencyHeat
import com.quaterel.core.warmupLapCount
import org.osmdroid.util.GeoPoint
import kotlin.math.max

/**
 * Either early return swaps the whole card for a note.
 */
@Composable
fun ConsistencyHeatCard(session: Session) {
    if (!hasPaths(session)) {
        OlderSessionNote(
            "CONSISTENCY MAP",
            "The consistency map needs a ride from version 1.8 or later, with at least 3 laps."
        )
        return
    }
    val laps = session.laps
    val keep = warmupLapCount(laps.map { it.seconds })
    // Drop warm-up laps by their original lap index; the fastest remaining lap is the reference.
    val warmedLaps = laps.withIndex().filter { it.index >= keep }
    // This is null when every lap counts as warm-up, which also ends in the note.
    val fastestLap = warmedLaps.minByOrNull { it.value.seconds }
    val ref = fastestLap?.value?.path
    // Heat is computed only when the reference path has at least two points. A shorter path leaves
    // heat null and shows the note below.
    val heat = if (ref != null && ref.size >= 2) consistencyHeat(warmedLaps.map { it.value.path }, ref) else null
    if (ref == null || heat == null) {
        OlderSessionNote(
            "CONSISTENCY MAP",
            "Ride at least 3 laps (after any warm-up) to see where you are least consistent."
        )
        return
    }
    // The 0.01 floor keeps the division by maxSpread defined when every spread is zero or heat is
    // empty. With all spreads at 0.0, each segment maps to 0.0 and draws green.
    val maxSpread = max(heat.maxOfOrNull { it.spread } ?: 0.01, 0.01)
    val mostVariable = heat.maxByOrNull { it.spread }

    Column(
        modifier = Modifier.card(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Caption("CONSISTENCY MAP")
        SatMap(ref.map { GeoPoint(it.lat, it.lon) }) { mv, dens ->
            heat.forEach { c ->
                mv.overlays.add(polyline(c.coords.map { ll(it) }, heatColor(c.spread / maxSpread), width = 6f * dens))
            }
            // Tie the hot zone to the colour: stamp its ±seconds on the map.
            if (mostVariable != null && mostVariable.coords.isNotEmpty()) {
                // The label sits on the middle point. With 5 coords it uses index 2.
                val at = mostVariable.coords[mostVariable.coords.size / 2]
                val secs = "%.2f".format(mostVariable.spread)
                mv.overlays.add(LabelOverlay(at.lat, at.lon, "±$secs s", Pal.bad.toArgb()))
            }
        }
        // Legend: gradient from "same every lap" to "varies the most".
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(CircleShape)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(heatColor(0.0)), Color(heatColor(0.5)), Color(heatColor(1.0)))
                    )
                )
        )
        Row(modifier = Modifier.fillMaxWidth()) {
            // Weight 1 lets this label take the spare width, pushing the second label to the right
            // edge under the legend's red end.
            BodyText("Same every lap", 11f, FontWeight.SemiBold, Pal.dim, modifier = Modifier.weight(1f))
            BodyText("Varies the most", 11f, FontWeight.SemiBold, Pal.dim)
        }
        Footnote(
            "Each part of the track is coloured by how much your time through it changed from lap to lap. " +
                "Red parts are where you're least consistent, so that's where the easy time is. " +
                "Warm-up laps are left out."
        )
    }
}

/** Green → yellow → red for a 0..1 inconsistency fraction (green = same each lap, red = varies). */
private fun heatColor(v: Double): Int =
    android.graphics.Color.HSVToColor(
        floatArrayOf(((1.0 - v.coerceIn(0.0, 1.0)) * 0.33 * 360.0).toFloat(), 0.9f, 1.0f)
    )
