package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.quaterel.core.GSample
import com.quaterel.core.Session
import com.quaterel.core.Units
import com.quaterel.core.fmtClock
import kotlin.math.abs

// G-force trace card: the reading at the selected moment, the trace chart and the hardest hits.
@Composable
fun GTraceCard(session: Session) {
    val trace = session.gTrace
    if (trace.isEmpty()) {
        OlderSessionNote(
            "G-FORCE TRACE",
            "The g-force trace is saved for rides from version 1.8 on, while jump or crash detection is on.",
        )
        return
    }
    // Keyed on the session id so a selection is dropped when another session is shown.
    var selected by remember(session.id) { mutableStateOf<Double?>(null) }
    // Up to five peaks of at least 2.5 g, each at least 10 s from a stronger one.
    val hits = remember(session.id) {
        // Sorted strongest first, so takeWhile stops at the first reading under 2.5 g and each
        // candidate is checked only against stronger hits already kept. For example, 4.0 g at 30
        // s, 3.5 g at 36 s and 3.0 g at 41 s keep 4.0 and 3.0, since 41 is 11 s from 30.
        trace.sortedByDescending { it.g }
            .takeWhile { it.g >= 2.5 }
            .fold(mutableListOf<GSample>()) { out, sample ->
                if (out.size < 5 && out.none { abs(it.t - sample.t) < 10.0 }) out += sample
                out
            }
    }
    val current = selected
    // The selection is a time, from a drag or a tapped hit, and the readout shows the sample
    // nearest it.
    val readout = current?.let { location -> trace.minByOrNull { abs(it.t - location) } }

    Column(
        modifier = Modifier.card(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Caption("G-FORCE TRACE")
            Spacer(Modifier.weight(1f))
            if (readout != null) NumText(
                "${fmtClock(readout.t)}  ·  ${"%.1f".format(readout.g)} g  ·  ${Units.speed(readout.kmh)}",
                size = 13f, weight = FontWeight.Bold, color = Pal.accent, maxLines = 1,
            )
        }
        // The factory captures the trace once and update only pushes the selection, so keying on
        // the session id rebuilds the view for a different session.
        key(session.id) {
            AndroidView(
                factory = { context -> GChartView(context, trace) { selected = it } },
                modifier = Modifier.fillMaxWidth().height(170.dp),
                update = {
                    it.selected = selected
                    it.invalidate()
                },
            )
        }
        if (hits.isNotEmpty()) {
            Caption("HARDEST HITS")
            hits.forEach { hit ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selected = hit.t },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f)) { NumText(fmtClock(hit.t), 15f, FontWeight.Normal, Color.White) }
                    // Hits of 9 g or more take the bad colour.
                    NumText(
                        "${"%.1f".format(hit.g)} g", 15f, FontWeight.ExtraBold,
                        if (hit.g >= 9.0) Pal.bad else Pal.accent,
                    )
                    Box(Modifier.width(80.dp), contentAlignment = Alignment.CenterEnd) {
                        BodyText(Units.speed(hit.kmh), 13f, FontWeight.Normal, Pal.dim, maxLines = 1)
                    }
                }
            }
        }
        Footnote(
            "The highest reading in each half second. Drag across the graph to read a moment. Rough, bumpy riding reads high. Speed is GPS speed at that moment.",
        )
    }
}
