package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaterel.core.RoutePoint
import com.quaterel.core.Session
import com.quaterel.core.Units
import com.quaterel.core.fmtLap
import com.quaterel.core.warmupLapCount
import org.osmdroid.util.GeoPoint

// Lap picker with the chosen lap's speed-coloured trail, a pin at its top speed, and its time and top speed.
@Composable
fun LapExplorerCard(session: Session) {
    if (!hasPaths(session)) { OlderSessionNote("LAP DETAILS", "Lap by lap maps, top speeds and comparisons are saved for rides from version 1.8 on."); return }
    // Keyed on the session id, so opening another session starts again on its best lap.
    var lapIndex by remember(session.id) { mutableStateOf(bestIndex(session)) }
    // Clamps a remembered index that may be past the end of this lap list. Needs at least one lap:
    // with none the range 0..-1 is empty and coerceIn throws.
    val index = lapIndex.coerceIn(0, session.laps.size - 1)
    val lap = session.laps[index]
    val points = lap.path
    val warmup = warmupLapCount(session.laps.map { it.seconds })
    val fastest = points.maxByOrNull { it.kmh }
    // Stored peak values win; older laps fall back to the fastest recorded point.
    val topKmh = lap.maxKmh.takeIf { it > 0.0 } ?: fastest?.kmh
    val topLat = lap.peakLat ?: fastest?.lat
    val topLon = lap.peakLon ?: fastest?.lon
    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Caption("LAP BY LAP")
            Spacer(Modifier.weight(1f))
            MenuPicker(
                options = session.laps.indices.map { it.toString() to label(session, warmup, it) },
                selected = index.toString(),
                onSelect = { lapIndex = it.toInt() }
            )
        }
        // A trail needs two or more points. The key rebuilds the map whenever the lap or session
        // changes, so the previous lap's overlays are not kept.
        if (points.size >= 2) key(session.id, index) {
            SatMap(points.map { GeoPoint(it.lat, it.lon) }) { map, density ->
                routeOverlays(points.map { RoutePoint(it.lat, it.lon, it.kmh) }, density * 4f)
                    .forEach { map.overlays.add(it) }
                // The pin needs a position and a speed, whether stored or taken from the path.
                if (topLat != null && topLon != null && topKmh != null) {
                    map.overlays.add(LabelOverlay(topLat, topLon, Units.speed(topKmh), -1, pin = true))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatCard("LAP TIME", fmtLap(lap.seconds), Pal.text, Modifier.weight(1f))
            // Shows "--" when no peak is stored and the path has no points.
            StatCard("TOP SPEED", topKmh?.let(Units::speed) ?: "--", Pal.accent, Modifier.weight(1f))
        }
        Footnote("The pin marks where your top speed happened on this lap. The trail is coloured by speed.")
    }
}
