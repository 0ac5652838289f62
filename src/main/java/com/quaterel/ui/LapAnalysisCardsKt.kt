/*
 * Two Compose cards analyse a session's per-lap GPS paths on a satellite map. LapCompareCard keeps
 * two picked lap indices, passes their point lists to compareLaps, and draws lap A as a dashed
 * line under lap B's chunks, which are coloured by gain. It then labels the biggest gain and loss
 * and writes a short text summary. ConsistencyHeatCard drops warm-up laps and takes the fastest
 * remaining lap as the reference path. It colours each consistencyHeat chunk by its spread
 * relative to the largest spread. Both cards show OlderSessionNote instead when the session has no
 * paths or the helper yields nothing usable.
 */
package com.quaterel.ui

import android.graphics.DashPathEffect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.quaterel.core.LapPoint
import com.quaterel.core.Session
import com.quaterel.core.compareLaps
import com.quaterel.core.fmtGain
import kotlin.math.max
import org.osmdroid.util.GeoPoint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import com.quaterel.core.consistencyHeat
import com.quaterel.core.warmupLapCount

@Composable
fun LapCompareCard(session: Session) {
    // Without saved paths the list is empty, which selects the "older ride" message below rather
    // than the "ride 2 laps" one.
    val laps = if (session.hasPaths()) {
        session.laps.map { it.path }
    } else emptyList()
    if (laps.size < 2) {
        OlderSessionNote(
            "COMPARE TWO LAPS",
            if (laps.isEmpty()) "Lap comparison needs a ride from version " +
                "1.8 or later, with at least 2 laps." else "Ride at least " +
                "2 laps to compare them."
        )
        return
    }
    val best = session.bestIndex()
    // Keyed on session.id, so the picks reset to their defaults when another session is shown but
    // survive recomposition of the same one.
    var aIndex by remember(session.id) { mutableStateOf(best) }
    var bIndex by remember(session.id) {
        // B defaults to the last lap unless that is already A, then to the one before it; e.g. 5
        // laps with best 4 gives B = 3, with best 1 gives B = 4.
        mutableStateOf(if (best == laps.size - 1) max(laps.size - 2, 0) else laps.size - 1)
    }
    // Clamping keeps the laps[...] lookups below in range even if a remembered index exceeds the
    // current lap count.
    val ai = aIndex.coerceIn(0, laps.size - 1)
    val bi = bIndex.coerceIn(0, laps.size - 1)

    Column(modifier = Modifier.card(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Caption("COMPARE TWO LAPS")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // Picker values are lap indices as strings, so the callbacks parse them back with
            // toInt.
            MenuPicker(options(laps, session, "A"), ai.toString(),
                { aIndex = it.toInt() }, Modifier.weight(1f))
            MenuPicker(options(laps, session, "B"), bi.toString(),
                { bIndex = it.toInt() }, Modifier.weight(1f))
        }

        val a = laps[ai]; val b = laps[bi]
        // Comparing a lap with itself is skipped; a null result from compareLaps falls through to
        // the "not enough points" note.
        val chunks = if (ai == bi) null else compareLaps(a, b)
        when {
            ai == bi -> Footnote("Pick two different laps.")
            chunks == null || b.size < 2 ->
                Footnote("These laps don't have enough saved points to compare.")
            else -> {
                // total sums every chunk's gain; the stat shows it negated and picks its colour
                // from the sign of total.
                val total = chunks.sumOf { it.gain }
                val worst = chunks.minByOrNull { it.gain }
                val bestChunk = chunks.maxByOrNull { it.gain }
                // Rebuild the map whenever the session or either picked lap changes
                key(session.id, ai, bi) {
                    // The map is framed on lap B's points, and overlays stack in insertion order:
                    // dashed lap A, then coloured chunks, then labels on top.
                    SatMap(b.map { GeoPoint(it.lat, it.lon) }) { mapView, s ->
                        mapView.overlays.add(polyline(a.map { GeoPoint(it.lat, it.lon) },
                            0x8CFFFFFF.toInt(), 2f * s).apply {
                            // Dash and gap lengths, like the line widths, are multiplied by s so
                            // they scale with the second lambda argument.
                            outlinePaint.pathEffect = DashPathEffect(
                                floatArrayOf(5f * s, 5f * s), 0f)
                        })
                        for (c in chunks) {
                            mapView.overlays.add(polyline(c.coords.map { ll(it) },
                                gainColor(c.gain), 6f * s))
                        }
                        // The ±0.03 threshold keeps near-zero chunks from getting a label; the
                        // same threshold gates the notes below.
                        if (worst != null && worst.gain < -0.03 && worst.coords.isNotEmpty()) {
                            // The label sits at the chunk's middle coordinate, e.g. 7 coords put
                            // it at index 3.
                            val m = worst.coords[worst.coords.size / 2]
                            mapView.overlays.add(LabelOverlay(m.lat, m.lon,
                                fmtGain(worst.gain), Pal.bad.toArgb()))
                        }
                        if (bestChunk != null && bestChunk.gain > 0.03 && bestChunk.coords.isNotEmpty()) {
                            val m = bestChunk.coords[bestChunk.coords.size / 2]
                            mapView.overlays.add(LabelOverlay(m.lat, m.lon,
                                fmtGain(bestChunk.gain), Pal.good.toArgb()))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top) {
                    StatCard("B vs A", fmtGain(-total),
                        if (total >= 0) Pal.good else Pal.bad,
                        Modifier.weight(1f))
                }
                // The summary holds up to two sentences and falls back to "very close" only when
                // neither extreme passes the threshold.
                val notes = mutableListOf<String>()
                if (bestChunk != null && bestChunk.gain > 0.03)
                    notes += "Lap B gained the most (${fmtGain(bestChunk.gain)}) in the green-marked section."
                if (worst != null && worst.gain < -0.03)
                    notes += "It lost the most (${fmtGain(worst.gain)}) in the red-marked section."
                if (notes.isEmpty()) notes += "The two laps are very close all the way round."
                Footnote(notes.joinToString(" "))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top) {
                    Legend(Pal.good, "B faster")
                    Legend(Color.Gray, "same")
                    Legend(Pal.bad, "B slower")
                    Legend(Color.White.copy(alpha = 0.6f), "lap A")
                }
            }
        }
    }
}

@Composable
fun ConsistencyHeatCard(session: Session) {
    if (!session.hasPaths()) {
        OlderSessionNote(
            "CONSISTENCY MAP",
            "The consistency map needs a ride from version 1.8 or later, with at least 3 laps."
        )
        return
    }
    val laps = session.laps
    // Laps whose original index is below this count are treated as warm-ups and excluded from both
    // the reference and the heat input.
    val warmups = warmupLapCount(laps.map { it.seconds })
    // Drop warm-up laps by their original lap index; the fastest remaining lap is the reference.
    val warmedLaps = laps.withIndex().filter { it.index >= warmups }
    // The fastest lap by recorded seconds among the remaining laps supplies the reference path.
    val fastestLap = warmedLaps.minByOrNull { it.value.seconds }
    val ref = fastestLap?.value?.path
    // consistencyHeat runs only when the reference has at least 2 points; otherwise heat stays
    // null and the fallback note is shown.
    val heat = if (ref != null && ref.size >= 2) consistencyHeat(warmedLaps.map { it.value.path }, ref) else null
    if (ref == null || heat == null) {
        OlderSessionNote(
            "CONSISTENCY MAP",
            "Ride at least 3 laps (after any warm-up) to see where you are least consistent."
        )
        return
    }
    // The 0.01 floor keeps the normalising divisor positive; e.g. spreads 0.2 and 0.5 give
    // maxSpread 0.5, so the 0.2 chunk is coloured at 0.4.
    val maxSpread = max(heat.maxOfOrNull { it.spread } ?: 0.01, 0.01)
    val mostVariable = heat.maxByOrNull { it.spread }

    Column(
        modifier = Modifier.card(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Caption("CONSISTENCY MAP")
        // Here the second lambda argument is named dens and scales the 6-unit chunk width, as s
        // does in the comparison map.
        SatMap(ref.map { GeoPoint(it.lat, it.lon) }) { mv, dens ->
            heat.forEach { c ->
                mv.overlays.add(polyline(c.coords.map { ll(it) }, heatColor(c.spread / maxSpread), widthPx = 6f * dens))
            }
            // Tie the hot zone to the colour: stamp its ±seconds on the map.
            if (mostVariable != null && mostVariable.coords.isNotEmpty()) {
                // Middle coordinate of the most variable chunk, chosen the same way as the gain
                // labels.
                val at = mostVariable.coords[mostVariable.coords.size / 2]
                // Spread is formatted to two decimals, e.g. 0.456 becomes "±0.46 s".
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
        // The gradient bar above samples heatColor at 0, 0.5 and 1, so its ends match the colours
        // used for the least and most variable chunks.
        Row(modifier = Modifier.fillMaxWidth()) {
            // The weighted first label takes the spare width, which pushes the second label to the
            // right end under the red side of the bar.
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

// Picker entries for lap A or B: lap index to "A  Lap 3  1:02.40".
private fun options(laps: List<List<LapPoint>>, s: Session, tag: String) =
    laps.indices.map { it.toString() to "$tag  " + lapExplorerCardLabel(s, warmupLapCount(s.laps.map { l -> l.seconds }), it) }
