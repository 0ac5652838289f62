/*
 * Builds a Compose screen that reviews hard impacts found in the g-force traces of saved rides.
 * HardHitsScreen loads every non-test session that has a trace, once per composition. It hands
 * them, with a g threshold picked on a slider, to HardHitFinder to get the hits and the spots hit
 * on repeat rides. From these it works out 30-day counts and a per-hour rate, then passes the
 * results to the private PatternCard, PerRideChart and HitList, which only read them. The
 * threshold lives as text state, and changing it re-keys the hit and spot calculations.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quaterel.core.HardHit
import com.quaterel.core.HardHitFinder
import com.quaterel.core.HitSpot
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.Units
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Severity 3 maps to Pal.bad and 2 to orange; every other value, including 1 or 0, falls through
 * to yellow.
 */
internal val HardHit.color: Color
    get() = when (severity) {
        3 -> Pal.bad
        2 -> Sys.orange
        else -> Sys.yellow
    }

/**
 * A null rate means too little recent riding to judge, so it shows gray. Otherwise under 1 hit per
 * hour is good, 1 up to 3 is orange, and 3 or more is bad; for example, 2.0 gives orange.
 */
private fun riskColor(perHour: Double?): Color = when {
    perHour == null -> Sys.gray
    perHour < 1.0 -> Pal.good
    perHour < 3.0 -> Sys.orange
    else -> Pal.bad
}

/** Fall-risk review: hard hits found in the g-force traces of past rides. */
@Composable
fun HardHitsScreen() {
    // Minimum g picked under "Show hits of", kept as text.
    var minimumG by remember { mutableStateOf("3") }
    // minimumG is only ever the initial "3" or a rounded slider value, so the text always parses;
    // for example, "4" becomes 4.0.
    val threshold = minimumG.toDouble()

    // Unkeyed remember runs the load once while the screen stays composed, so rides saved later
    // appear only after it is recomposed from scratch. Sessions that fail to load come back null
    // and are dropped.
    val sessions = remember {
        SessionStore.list()
            .filter { !it.test && it.hasTrace }
            .mapNotNull { SessionStore.load(it.id) }
    }
    // A session flagged as having a trace can still load an empty one. Only rides with data count
    // for the empty state, riding hours and the chart.
    val tracedRides = sessions.filter { it.gTrace.isNotEmpty() }
    // Recompute only when the threshold changes.
    val hits = remember(minimumG) { HardHitFinder.find(sessions, threshold) }
    // 30 days is 2,592,000,000 ms. That exceeds Int's range, so the first factor is a Long to keep
    // the product from overflowing.
    val cutoff = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
    val recentHits = hits.filter { it.dateMs >= cutoff }
    // Moving seconds become hours; for example, 5400 s adds 1.5 h.
    val recentHours = tracedRides.filter { it.startMs >= cutoff }.sumOf { it.movingSeconds / 3600.0 }
    // A rate needs at least 15 minutes of recent riding. For example, 6 hits over 2.0 h gives 3.0
    // per hour, which riskColor shows as bad.
    val hitsPerHour: Double? = if (recentHours >= 0.25) recentHits.size.toDouble() / recentHours else null
    // Spots are derived from hits, so they share the same threshold key.
    val spots = remember(minimumG) { HardHitFinder.spots(hits) }
    // At most 200 hits with a position go on the map, in the order the finder returned them. The
    // map call below assumes that any hit with a latitude also has a longitude.
    val located = hits.filter { it.lat != null }.take(200)

    SettingsPage("Fall-risk review") {
        StatusHeroCard(
            "exclamationmark.triangle.fill",
            riskColor(hitsPerHour),
            if (tracedRides.isEmpty()) "Fall-risk review"
            else "${hits.size} hard hit${if (hits.size == 1) "" else "s"} found",
            "Where and when your bike takes a beating, from the g-force trace of " +
                "your rides.",
        )
        if (tracedRides.isEmpty()) {
            SCard(null, "The g-force trace is saved with each ride while \"" +
                "Record g-force trace\" is on in Laps and reminders. " +
                "Rides from before then don't have one.") {
                SEmptyRow("chart.line.uptrend.xyaxis", "No g-force traces yet.")
            }
        } else {
            SCard(
                "Show hits of",
                "Bumps are 3 g and up, hard hits 4 g and up, heavy hits 6 g and up. " +
                    "Hits close together count once.",
            ) {
                // The slider runs from the bump floor to the violent floor in 1 g steps. Its value
                // is rounded and stored as text, which re-keys the hits and spots.
                SettingSlider("At least", "waveform.path.ecg", Pal.accent, threshold,
                    HardHitFinder.BUMP_MIN_G..HardHitFinder.VIOLENT_MIN_G, 1.0,
                    "$minimumG g") { minimumG = it.roundToInt().toString() }
            }

            // Headline numbers.
            Row(
                Modifier.fillMaxWidth().cardSurface().padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The count turns orange as soon as there is any hit in the window.
                HeroStat("LAST 30 DAYS", "${recentHits.size}", Modifier.weight(1f),
                    if (recentHits.isEmpty()) Color.White else Sys.orange)
                HeroStat("PER RIDING HOUR",
                    if (hitsPerHour != null) "%.1f".format(hitsPerHour) else "--",
                    Modifier.weight(1f))
                // With no hits, maxOfOrNull gives null, so the cell shows "--".
                HeroStat("HEAVIEST",
                    hits.maxOfOrNull { it.g }?.let { "%.1f g".format(it) } ?: "--",
                    Modifier.weight(1f))
            }

            PatternCard(hits, spots)

            if (located.isNotEmpty()) {
                SCard("Where it happened",
                    "Red rings mark spots where you took hits on more than one ride. " +
                        "This map is only on your phone.") {
                    Column(Modifier.fillMaxWidth().height(240.dp)) {
                        // Each circle is a list of latitude, longitude and radius; spots seen on 5
                        // or more rides get radius 30, the rest 20.
                        RecapMapView(
                            points = located.map { listOf(it.lat!!, it.lon!!) },
                            circles = spots.map { spot ->
                                listOf(spot.lat, spot.lon,
                                    if (spot.rides >= 5) 30.0 else 20.0)
                            },
                            modifier = Modifier.fillMaxWidth().weight(1f),
                        )
                    }
                }
            }

            if (spots.isNotEmpty()) {
                SCard("Spots to watch") {
                    // Spots are numbered from 1 in the order HardHitFinder.spots returned them.
                    for ((index, spot) in spots.withIndex()) {
                        if (index > 0) SDivider()
                        SRow {
                            Column(Modifier.weight(1f)) {
                                Text("Spot ${index + 1}")
                                Text("${spot.rides} rides · up to %.1f g".format(spot.worstG),
                                    color = Sys.gray)
                            }
                        }
                    }
                }
            }

            PerRideChart(tracedRides, hits)
            HitList(hits)
        }
    }
}

@Composable
private fun PatternCard(hits: List<HardHit>, spots: List<HitSpot>) {
    val rough = hits.filter { !it.nearJump }
    // The empty guard avoids 0/0 giving NaN. For example, 3 late hits out of 5 gives 0.6, shown as
    // 60%.
    val lateShare = if (hits.isEmpty()) 0.0 else hits.count { it.late }.toDouble() / hits.size.toDouble()

    SCard("What stands out") {
        when {
            // Below 3 hits no pattern rows are shown, and the message depends on whether there are
            // none at all.
            hits.size < 3 -> SEmptyRow(
                "checkmark.seal.fill",
                if (hits.isEmpty()) "No hits at this level. Nice and smooth."
                else "Not enough hits yet to see a pattern.",
            )
            else -> {
                if (lateShare >= 0.5) {
                    SInfoRow("battery.25percent", "${(lateShare * 100).roundToInt()}% of " +
                        "your hits came in the last third of a ride. Tired riders get " +
                        "sloppy, so a break or an earlier finish might save you a fall.",
                        Sys.orange)
                    SDivider()
                }
                if (rough.isNotEmpty()) {
                    val avgKmh = rough.map { it.kmh }.average()
                    SInfoRow("waveform.path.ecg", "${rough.size} of ${hits.size} hits were " +
                        "away from jumps (ruts, braking bumps, small offs), at about " +
                        "${Units.speed(avgKmh)} on average. Those are the ones to look at.",
                        Pal.accent)
                    // A divider is added only when the spots row will follow.
                    if (spots.isNotEmpty()) SDivider()
                }
                if (spots.isNotEmpty()) {
                    SInfoRow("mappin.circle.fill", "${spots.size} spot" +
                        "${if (spots.size == 1) "" else "s"} where you've taken hits on " +
                        "more than one ride. Worth a walk to look at, or a different line.",
                        Pal.bad)
                }
                // This fallback appears only when none of the three rows above was shown.
                if (lateShare < 0.5 && rough.isEmpty() && spots.isEmpty()) {
                    SEmptyRow("checkmark.seal.fill",
                        "Nothing worrying stands out. Most hits are landings.")
                }
            }
        }
    }
}

@Composable
private fun PerRideChart(tracedRides: List<Session>, hits: List<HardHit>) {
    // These are the 12 most recent traced rides by start time, kept oldest first for left-to-right
    // order.
    val rides = tracedRides.sortedBy { it.startMs }.takeLast(12)
    // With fewer than 2 rides, the whole card is skipped.
    if (rides.size < 2) return
    val countByRide = hits.groupBy { it.sessionId }.mapValues { it.value.size }
    // The floor of 1 keeps the division below from being by zero when no shown ride has hits.
    val maxCount = max(1, rides.maxOf { countByRide[it.id] ?: 0 })
    SCard("Hits per ride",
        "Your last ${rides.size} rides with a g-force trace, oldest on the left.") {
        Row(Modifier.fillMaxWidth().padding(14.dp).height(120.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
            for (ride in rides) {
                val count = countByRide[ride.id] ?: 0
                // Bar height uses integer arithmetic: count*112/maxCount + 8. For example, 3 hits
                // with a max of 4 gives 84 + 8 = 92 dp; a ride with no hits still gets an 8 dp
                // stub, and the tallest bar reaches the 120 dp row.
                Box(
                    Modifier.weight(1f).height((count * 112 / maxCount + 8).dp)
                        .background(Pal.accent, RoundedCornerShape(3.dp)),
                )
            }
        }
    }
}

@Composable
private fun HitList(hits: List<HardHit>) {
    // The formatter is rebuilt on each composition and uses the device's default locale.
    val format = SimpleDateFormat("d MMM, h:mm a", Locale.getDefault())
    SCard("Latest hits") {
        // This shows the first 25 hits in the order HardHitFinder.find returned them.
        val shown = hits.take(25)
        if (shown.isEmpty()) {
            SEmptyRow("checkmark.seal.fill", "None at this level.")
        } else {
            for ((index, hit) in shown.withIndex()) {
                if (index > 0) SDivider()
                SRow {
                    Column(Modifier.weight(1f)) {
                        Text(format.format(Date(hit.dateMs)))
                        Text(if (hit.nearJump) "near a jump" else "trail", color = Sys.gray)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("%.1f g".format(hit.g), color = hit.color)
                        Text(Units.speed(hit.kmh), color = Sys.gray)
                    }
                }
            }
        }
    }
}
