package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Session
import com.quaterel.core.Units
import com.quaterel.core.cleanLaps
import com.quaterel.core.consistencyScore
import com.quaterel.core.fmtClock
import com.quaterel.core.fmtLap

// Summary card for a ride or lap session: title, track, headline figures and route preview.
@Composable
fun RideCardView(session: Session, showRoute: Boolean, rider: String) {
    // An empty name falls back to "Ride" for rides, then the track name, then "Lap session".
    val name = if (session.name.isNotEmpty()) session.name
        else if (session.isRide) "Ride" else session.trackName ?: "Lap session"
    // Don't repeat the track when it's already the title.
    val trackName = if (session.name.isNotEmpty() && !session.isRide) session.trackName else null
    // Both branches yield exactly four stats, which fill the 2x2 grid below. For lap sessions the
    // last cell shows consistency when a score can be computed from the clean laps, else ride
    // time.
    val stats: List<Pair<String, String>> = if (session.isRide) listOf(
        "DISTANCE" to Units.longDist(session.distanceM),
        "TIME" to fmtClock(rideSeconds(session)),
        "TOP SPEED" to Units.speed(session.maxKmh),
        "CLIMB" to Units.dist(session.ascentM),
    ) else listOf(
        "BEST LAP" to fmtLap(session.bestLap),
        "LAPS" to "${session.countedLaps.size}",
        "TOP SPEED" to Units.speed(session.maxKmh),
        consistencyScore(cleanLaps(session.countedLaps.map { it.seconds }))
            ?.let { "CONSISTENCY" to "$it" }
            ?: ("RIDE TIME" to fmtClock(rideSeconds(session))),
    )
    val accent = Pal.accent
    // Modifier order matters: clip comes before the backgrounds so the gradient and glow take the
    // rounded corners, the border is drawn over the glow, and padding comes last so content sits
    // inside the border.
    Column(
        Modifier
            .width(340.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.verticalGradient(listOf(Pal.bgTop, Pal.bg)))
            .drawBehind {
                // The glow is centred on the top-right corner and fades to transparent 320dp out,
                // so it tints only that corner.
                drawRect(
                    Brush.radialGradient(
                        listOf(accent.copy(alpha = 0.25f), Color.Transparent),
                        center = Offset(size.width, 0f),
                        radius = 320.dp.toPx(),
                    )
                )
            }
            .border(1.5.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(26.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CapText("QUATEREL", 13f, FontWeight.ExtraBold, accent, 2f)
            Spacer(Modifier.weight(1f))
            BodyText(fmtDateOnly(session.startMs), 13f, weight = FontWeight.SemiBold, color = Pal.dim)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BodyText(name, 26f, weight = FontWeight.ExtraBold, color = Color.White, lineLimit = 2)
            if (!trackName.isNullOrEmpty()) {
                BodyText(trackName, 14f, weight = FontWeight.SemiBold, color = accent)
            }
        }
        // The route preview needs at least three points.
        if (showRoute && session.route.size > 2) {
            RouteShape(routeSample(session.route), showStart = session.isRide, modifier = Modifier.fillMaxWidth().height(170.dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Stats go two per row. The bounds check lets an odd count work, and a lone last cell
            // takes the whole row because it is the only weighted child.
            for (r in stats.indices step 2) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    for (c in r..r + 1) {
                        if (c < stats.size) {
                            Column(
                                Modifier.weight(1f).background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp)).padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Caption(stats[c].first)
                                NumText(stats[c].second, 24f, weight = FontWeight.ExtraBold, color = Color.White, lineLimit = 1)
                            }
                        }
                    }
                }
            }
        }
        if (rider.isNotEmpty()) BodyText(rider, 13f, weight = FontWeight.Bold, color = Pal.dim)
    }
}
