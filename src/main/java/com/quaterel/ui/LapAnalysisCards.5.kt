package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.Units
import com.quaterel.core.fmtClock
import org.osmdroid.util.GeoPoint

// ============================================================================================
// JUMP GALLERY — bests, a satellite map of where those jumps happened, and landing-force meta.
// ============================================================================================

@Composable
fun JumpGalleryScreen(id: String) {
    // Reloads only when id changes. A null result means the session no longer exists.
    val s: Session? = remember(id) { SessionStore.load(id) }
    InlinePage("Jump gallery") {
        if (s == null) { Footnote("This session was deleted."); return@InlinePage }
        // Longest airtime first, so a row's index is its rank.
        val ranked = s.jumpList.sortedByDescending { it.airSec }
        // Jumps without a position stay in the ranked list below but get no map label.
        val placeable = ranked.filter { it.lat != null && it.lon != null }
        // The map is drawn only when the route has at least two points and at least one jump can
        // be placed.
        if (s.route.size >= 2 && placeable.isNotEmpty()) {
            val pts = s.route.map { GeoPoint(it.lat, it.lon) }
            SatMap(pts, 260.dp, 22.dp) { mv, d ->
                mv.overlays.apply {
                    // Translucent white route line under the jump labels
                    add(polyline(s.route.map { GeoPoint(it.lat, it.lon) },
                        0x66FFFFFF, d * 3f))
                    placeable.forEach {
                        // The filter above ensures both coordinates are non-null, but that check
                        // doesn't carry into this lambda, so the 0.0 fallback is never used.
                        add(LabelOverlay(it.lat ?: 0.0, it.lon ?: 0.0,
                            "%.1fs".format(it.airSec), Pal.accent.toArgb(),
                            textSize = 11f))
                    }
                }
            }
        }
        ranked.forEachIndexed { i, j ->
            Row(Modifier.card(12), horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                    // The top three ranks get a large medal icon and the rest a small dot.
                    val rankName = if (i < 3) "medal.fill" else "circle.fill"
                    Ico(rankName, if (i < 3) 28.dp else 10.dp, medalColor(i))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    NumText("%.2f s in the air".format(j.airSec), 20f,
                        FontWeight.ExtraBold, Pal.text)
                    Footnote("Landing ${"%.1f".format(j.landingG)} g  ·  " +
                        "${Units.speed(j.kmh)}  ·  lap ${j.lap}")
                    BodyText("${fmtClock(j.timeSec)} into the session", 12f,
                        FontWeight.Normal, Pal.dim)
                }
            }
        }
        Footnote("Jump height isn't measured, only time in the air. Speed and landing " +
            "force are phone estimates.")
    }
}
