/*
 * Draws lap and jump analysis cards for a recorded Session in Compose, plus a full-screen jump
 * gallery and a distance summary. Each card runs the session's jumpsJson through parseJumps and
 * keeps the records it can plot. It remembers that list keyed on session.startMs, so parsing
 * reruns only when another session is shown. Small remembered state values switch a card between
 * views or metrics. Canvas blocks then scale the filtered records into pixels, and the private
 * trajectory and interp helpers serve the gallery and compare charts.
 */
package com.quaterel.ui

// Left out of the build: second copies of LapExplorerCard/LapCompareCard/ConsistencyHeatCard/JumpGalleryCard/
// JumpGalleryScreen built on parseJumps/Jump/Db.session/BlockingScreen, which nothing declares, and an
// uncalled DistanceSummary. LapAnalysisCards.kt and LapAnalysisCardsKt.kt hold the copies the app calls.

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.core.Session
import com.quaterel.core.Units
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

// Lap explorer: a timeline of all laps or a selectable lap list.
@Composable
fun LapExplorerCard(session: Session) {
    // Keeps only laps with a non-negative start sample and an end strictly after the start, so
    // every remaining row spans some time.
    val laps = remember(session.startMs) { parseJumps(session.jumpsJson).filter { it.startSample >= 0 && it.endSample > it.startSample } }
    // An empty list draws nothing. The selected id starts at the first entry of session.laps,
    // falling back to the first parsed lap. m starts true, so the timeline shows first; m is not
    // keyed to the session and survives a session change.
    if (laps.isEmpty()) return; var id by remember(session.startMs) { mutableStateOf(session.laps.firstOrNull()?.id ?: laps.first().id) }; var m by remember { mutableStateOf(true) }
    Card {
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The toggle is disabled with a single lap, but the Show all switch below writes
                // the same m, so the view can still be flipped there.
                SectionHeader("LAPS", "closed, or still running"); Spacer(Modifier.weight(1f)); TextButton(enabled = laps.size > 1, modifier = Modifier.semantics { contentDescription = "Toggle laps displayed on map" }, onClick = { m = !m }, content = { Text(if (m) "▦" else "▤", fontSize = 19.sp) })
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { Text("Show all", fontFamily = Mono, fontSize = 11.sp, color = Pal.mute); Switch(checked = m, onCheckedChange = { m = it }) }
            // m true draws the timeline; m false lists laps as rows, highlights the one whose id
            // matches, selects on tap and tints live laps with Pal.heart.
            if (m) {
                // n is the sample count floored at 1. Speeds and headings become float series run
                // through smoothColumn with 13 and 3; both are remembered against the sample list
                // and n, so smoothing does not rerun on each recomposition.
                val n = max(1, session.samples.size); val lc = Pal.chartColors; val sp = remember(session.samples, n) { session.samples.map { it.speedKph.toFloat() }.smoothColumn(n, 13) }; val hd = remember(session.samples, n) { headingSeries(session.samples).smoothColumn(n, 3) }
                // The canvas grows 18 dp per lap on top of 300 dp, e.g. 4 laps give 372 dp.
                Canvas(Modifier.fillMaxWidth().height((300 + laps.size * 18).dp)) {
                    // Time axis in seconds since session start.
                    val w = size.width; val h = size.height; val bm = 44f; val rm = 56f; val pw = w - bm - rm; val ph = h; val rh = ((ph - 30) / laps.size).coerceAtLeast(16f); val rels = session.samples.map { (it.elapsedMs - session.startMs) / 1000f }; val total = max(1f, rels.last()); val x = { t: Float -> bm + (t / total) * pw }
                    // Each lap gets a band in a row of (plot height − 30) split among the laps, at
                    // least 16 px, drawn 52% of the row thick. copy(sat) sets alpha: with 3 laps
                    // it is 0.52, 0.735 and 0.95, and a lone lap gets 0.97.
                    laps.forEachIndexed { i, l -> val top = 18 + i * rh; val sat = 0.52f + if (laps.size == 1) 0.45f else 0.43f * (i.toFloat() / (laps.size - 1)); drawLine(palette(l.lane, lc).copy(sat), Offset(bm, top), Offset(bm + pw, top), strokeWidth = rh * 0.52f, cap = StrokeCap.Round) }
                    // Five gridlines fall at 0, ¼, ½, ¾ and all of total, each labelled through
                    // dur with whole seconds; the label text size is multiplied by density.
                    repeat(5) { i -> val tt = total * i / 4; drawLine(Pal.grid, Offset(x(tt), 0f), Offset(x(tt), ph), strokeWidth = 1f); drawContext.canvas.nativeCanvas.drawText(dur(tt.toLong()), x(tt), h - 4f, Paint().apply { isAntiAlias = true; textSize = 10f * density; color = Pal.mute.toArgb(); textAlign = Paint.Align.CENTER }) }
                    // curve scales a series against its own maximum (at least 1) plus 3, so the
                    // peak stays below full scale. y is ph minus (value / t0 × cm − b) × density.
                    // x reads session.samples[i] for index i, so a series may not be longer than
                    // the sample list. Speed uses cm at 31% of the height, heading at 20%.
                    fun curve(v: FloatArray, cm: Float, b: Float, cl: Color) { val t0 = (v.maxOrNull() ?: 0f).coerceAtLeast(1f) + 3f; val p = Path(); v.forEachIndexed { i, vv -> val px = x((session.samples[i].elapsedMs - session.startMs) / 1000f); val py = ph - ((vv / t0) * cm - b) * density; if (i == 0) p.moveTo(px, py) else p.lineTo(px, py) }; drawPath(p, cl, style = Stroke(1.4f * density)) }; curve(sp, ph * 0.31f, 3f, Pal.chartColors[1]); curve(hd, ph * 0.20f, 8f, Pal.chartColors[3])
                }
                Footnote("Heavier span = greater sustained speed")
            } else Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) { laps.forEachIndexed { i, l -> val c = palette(l.lane, Pal.chartColors); Row(Modifier.fillMaxWidth().background(if (id == l.id) Pal.border else Color.Transparent, RoundedCornerShape(8.dp)).clickable { id = l.id }, verticalAlignment = Alignment.CenterVertically) { Spacer(Modifier.width(24.dp).height(4.dp).background(c, RoundedCornerShape(100.dp))); Text("   Lap ${i + 1} - ${lapDuration(session, l)}   ${"%.1f".format(l.airtimeS)}s / ${l.height}m", fontFamily = Mono, fontSize = 12.sp, color = if (l.live) Pal.heart else Pal.text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp)) } } }
        }
    }
}

// Per-lap speed/heading series over the session.
@Composable
fun LapCompareCard(session: Session) {
    // Compare keeps laps with at least two samples and a non-negative start.
    val laps = remember(session.startMs) { parseJumps(session.jumpsJson).filter { it.samples.size > 1 && it.startSample >= 0 } }
    // The selection starts with the first lap alone; nv false charts speed, true charts heading.
    // Chip taps remove a selected lap only while more than one is chosen and add one only while
    // fewer than three are, so one to three laps are drawn, in lap order.
    if (laps.isEmpty()) return; var ids by remember(session.startMs) { mutableStateOf(listOf(laps.first().id)) }; var nv by remember { mutableStateOf(false) }
    // Heading folds into 0..180 by abs(((c + 180) % 360) − 180), e.g. 350 gives 10. Its range
    // snaps outward to multiples of 5 and widens by 4, e.g. min 12 and max 97 give 6..104. Speed
    // runs 0 to max + 3, so hi − lo is never zero. Points are taken at the first min(plot width,
    // 160) indices of the first selected lap. Each index becomes a fraction of the last one, and
    // interp rounds that fraction into every lap. For example, index 80 of 0..159 picks sample 20
    // of a 41-sample lap.
    Card { Column(Modifier.padding(16.dp)) { SectionHeader("COMPARE LAPS", "speed or heading"); Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) { MiniMetric(if (nv) "Heading" else "Speed", if (nv) "°" else "km/h", Pal.chartColors[3]); Spacer(Modifier.weight(1f)); TextButton(modifier = Modifier.semantics { contentDescription = "Switch compare metric" }, onClick = { nv = !nv }, content = { Text(if (nv) "Deg" else "Spd", fontSize = 19.sp) }) }; Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { laps.forEachIndexed { i, l -> val selected = ids.contains(l.id); Text("${if (selected) "on" else "o"} Lap ${i + 1}", fontFamily = Mono, color = if (selected) Pal.textHi else Pal.mute, fontSize = 11.sp, modifier = Modifier.background(if (selected) Pal.border else Color.Transparent, RoundedCornerShape(100.dp)).clickable { if (selected) { if (ids.size > 1) ids = ids - l.id } else if (ids.size < 3) ids = ids + l.id }.padding(horizontal = 10.dp, vertical = 6.dp)) } }; val sel = laps.filter { ids.contains(it.id) }.take(3); Canvas(Modifier.fillMaxWidth().height(170.dp)) { val raw = sel.map { l -> if (nv) l.samples.map { abs((((it.coursKph + 180f) % 360f) ) - 180f) } else l.samples.map { it.speedKph.toFloat() } }; val allRaw = raw.flatten(); val mx = allRaw.maxOrNull() ?: return@Canvas; val mn = allRaw.minOrNull() ?: return@Canvas; val lo = if (nv) kotlin.math.floor(mn / 5f) * 5f - 4f else 0f; val hi = if (nv) kotlin.math.ceil(mx / 5f) * 5f + 4f else mx + 3f; val plot = this.size.width - 40f; val x = { f: Int, c: Int -> 16f + plot * (f.toFloat() / maxOf(1, c - 1)) }; val y = { v: Float -> this.size.height - ((v - lo) / (hi - lo)) * this.size.height }; val ticks = listOf(lo, (lo + hi) / 2f, hi); val labels = listOf(if (nv) "${kotlin.math.floor(lo).toInt()}deg" else "0", "", if (nv) "${kotlin.math.ceil(hi).toInt()}deg" else "${hi.toInt()}"); ticks.forEachIndexed { i, v -> val py = y(v); drawContext.canvas.nativeCanvas.drawText(labels[i], 4f, py + 3f, Paint().apply { isAntiAlias = true; textSize = 10f * density; color = Pal.mute.toArgb() }); drawLine(Pal.grid, Offset(14f, py), Offset(this.size.width - 8f, py), strokeWidth = 1f) }; if (sel.isNotEmpty()) { val s = raw[0].indices.take(plot.toInt().coerceAtMost(160)); sel.forEachIndexed { li, l -> val color = palette(l.lane, Pal.chartColors); val path = Path(); s.forEachIndexed { index, f -> val v = interp(raw[li], f.toFloat() / maxOf(1, s.last())) ?: raw[li][f]; val p = Offset(x(index, s.size), y(v)); if (index == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }; drawPath(path, color, style = Stroke(1.5f * density)) } } }; Footnote("Alignment by lap progress, use percent not wall clock") } }
}

// Consistency heat board.
@Composable
fun ConsistencyHeatCard(session: Session) {
    // Unlike the explorer, laps whose end equals their start are kept here. s picks the metric: 0
    // height, 1 airtime, 2 duration.
    val laps = remember(session.startMs) { parseJumps(session.jumpsJson).filter { it.startSample >= 0 && it.endSample >= it.startSample } }
    // Each metric label is tinted only while its metric is active, and tapping it sets s.
    if (laps.isEmpty()) return; var s by remember { mutableStateOf(0) }; Card { Column(Modifier.padding(16.dp)) { SectionHeader("CONSISTENCY", "high-contrast columns"); Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("Height", fontFamily = Mono, color = if (s == 0) Pal.air else Pal.mute, fontSize = 10.sp, modifier = Modifier.clickable { s = 0 }); Text("Strong boards wider", fontFamily = Mono, color = Pal.mute, fontSize = 10.sp); Spacer(Modifier.width(12.dp)); Text("Airtime", fontFamily = Mono, color = if (s == 1) Pal.good else Pal.mute, fontSize = 10.sp, modifier = Modifier.clickable { s = 1 }); Text("Taller boards bolder", fontFamily = Mono, color = Pal.mute, fontSize = 10.sp); Spacer(Modifier.width(12.dp)); Text("Duration", fontFamily = Mono, color = if (s == 2) Pal.warn else Pal.mute, fontSize = 10.sp, modifier = Modifier.clickable { s = 2 }); Text("larger boards longer", fontFamily = Mono, color = Pal.mute, fontSize = 10.sp) }
        // Duration is converted from ms to seconds. mx is the largest value floored at 1, which
        // keeps the bar fraction's divisor above zero.
        val val0 = laps.map { if (s == 1) it.airtimeS else if (s == 2) it.durationMs / 1000f else it.height.toFloat() }; val mx = val0.maxOrNull()?.coerceAtLeast(1f) ?: return@Card
        // Bars split the width minus 42 px evenly, start 26 px in, are inset 1.5 px per side with
        // at least 1 px width, and sit 17 px above the bottom. Alpha is 0.38 + 0.62 × fraction of
        // mx, e.g. half of mx gives 0.69.
        Canvas(Modifier.fillMaxWidth().height(170.dp)) { val chartWidth = this.size.width - 42f; val barWidth = chartWidth / laps.size; laps.forEachIndexed { i, l -> val v = val0[i]; val frac = (v / mx).coerceIn(0f, 1f); val barHeight = this.size.height * frac; val left = 26f + i * barWidth; val color = palette(l.lane, Pal.chartColors).copy((0.38f + 0.62f * frac)); drawRect(color, Offset(left + 1.5f, this.size.height - barHeight - 17f), size = Size((barWidth - 3f).coerceAtLeast(1f), barHeight + 1f)) } }
        // The strip under the bars gives each lap an equal-weight Lane between the labels 1 and
        // the lap count.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) { Text("1", fontFamily = Mono, color = Pal.mute, fontSize = 10.sp); laps.forEach { Lane(it.lane, lapColor(it), Modifier.weight(1f).height(12.dp), corner = 0) }; Text("${laps.size}", fontFamily = Mono, color = Pal.mute, fontSize = 10.sp) }; Footnote("Brightness = \"Strongest . weakest\" height") } }
}

// Jump vignette gallery.
@Composable
fun JumpGalleryCard(session: Session) {
    // Only jumps with more than four samples are tiled.
    val jumps = remember(session.startMs) { parseJumps(session.jumpsJson).filter { it.samples.size > 4 } }
    // am and lb are the first jumps with at least two flips and with at most one flip. Either is
    // −1 when nothing matches; then no tile carries that mark and its footnote part is dropped.
    // Taps send "jump-flip" or "jump-hang" to Units.action by the same flip test. Tile width is 46
    // dp plus durationMs / 48, clamped to 50..104. For example, 2400 ms gives 96 dp, and 8000 ms
    // is capped at 104.
    if (jumps.isEmpty()) return; val am = jumps.indexOfFirst { it.flips >= 2 }; val lb = jumps.indexOfFirst { it.flips <= 1 }; Card { Column(Modifier.padding(16.dp)) { SectionHeader("JUMPS", "board traces, allows flips"); Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) { jumps.forEachIndexed { i, l -> Column(Modifier.clickable { Units.action(if (l.flips >= 2) "jump-flip" else "jump-hang") }.background(if (i == am || i == lb) Pal.surface else Color.Transparent, RoundedCornerShape(6.dp)).padding(4.dp).semantics { contentDescription = "jump ${i + 1}, ${l.peakG}g, ${"%.1f".format(l.airtimeS)} seconds, ${l.flips} flips" }) { Canvas(Modifier.width((46 + l.durationMs / 48).coerceIn(50, 104).dp).height(42.dp)) { this.trajectory(l, width = 1.5f) }; Text(if (i == am) "↑" else if (i == lb) "↓" else "•", fontFamily = Mono, color = if (i == am) Pal.air else if (i == lb) Pal.warn else Pal.mute, fontSize = 10.sp); Text("${i + 1}", fontFamily = Mono, color = Pal.mute, fontSize = 9.sp) } } }; Footnote((if (am >= 0) "↑ highest airtime " else "") + (if (lb >= 0) " ↓ lowest horizontal" else "") + " tap a trace to jump in") } }
}

// Full gallery screen.
@Composable
fun JumpGalleryScreen(id: String) {
    // The value from Db.session and its jumps are remembered per id, and parseJumps gets a
    // nullable jumpsJson. A null session, or no jump with more than four samples, shows one
    // message card. Otherwise each jump gets a 128 dp trace and a caption in lapColor, marked ◯ in
    // Pal.good when it has two or more flips.
    val s = remember(id) { Db.session(id) }; val jumps = remember(id) { parseJumps(s?.jumpsJson).filter { it.samples.size > 4 } }; BlockingScreen(title = "All jumps") { if (s == null || jumps.isEmpty()) Card { Text("No jump traces available.", Modifier.padding(20.dp), color = Pal.mute) } else Card { Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) { Column(Modifier.weight(1f)) { jumps.forEachIndexed { i, l -> Column(Modifier.padding(7.dp)) { Canvas(Modifier.fillMaxWidth().height(128.dp)) { this.trajectory(l) }; Row { Text("${i + 1} · ${"%.1f".format(l.airtimeS)}s · ${l.peakG}g · ${l.height}cm", fontFamily = Mono, color = lapColor(l), fontSize = 11.sp, modifier = Modifier.weight(1f)); Text(if (l.flips >= 2) "◯" else "•", color = if (l.flips >= 2) Pal.good else Pal.mute, fontSize = 10.sp) } } } } } } }
}

// Weekly and all-time distance over the non-test sessions.
@Composable
fun DistanceSummary(sessions: List<Session>) {
    // Sessions flagged test are left out of all three figures.
    val real = sessions.filter { !it.test }
    // Calendar.getInstance uses the default time zone and locale, which decide where a week
    // begins.
    val now = Calendar.getInstance()
    val year = now.get(Calendar.YEAR)
    val week = now.get(Calendar.WEEK_OF_YEAR)
    // A session counts for this week only when both its YEAR and WEEK_OF_YEAR equal the current
    // ones; each session gets its own Calendar set from startMs.
    val thisWeek = real.filter { val c = Calendar.getInstance(); c.timeInMillis = it.startMs; c.get(Calendar.YEAR) == year && c.get(Calendar.WEEK_OF_YEAR) == week }
    // Three equal-weight cards show week distance, all-time distance and session count, with
    // distances formatted by Units.longDist.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        StatCard("THIS WEEK", Units.longDist(thisWeek.sumOf { it.distanceM }), Pal.text, Modifier.weight(1f))
        StatCard("ALL TIME", Units.longDist(real.sumOf { it.distanceM }), Pal.text, Modifier.weight(1f))
        StatCard("SESSIONS", real.size.toString(), Pal.text, Modifier.weight(1f))
    }
}

// Draws a jump as a parabola over a baseline, scaled by its height.
private fun DrawScope.trajectory(l: Jump, width: Float = 1f) {
    // Nothing is drawn for a jump with no height or no airtime.
    if (l.height <= 0 || l.airtimeS <= 0) return
    val x0 = 16f
    val x1 = size.width - 16f
    // The baseline sits at 82% of the height, with 16 px margins on both sides.
    val y0 = size.height * 0.82f
    // pk maps height against 110 onto 72% of the canvas height, floored at 1 px.
    val pk = max(1f, l.height / 110f * size.height * 0.72f)
    val c = lapColor(l)
    // The baseline is drawn first so the arc paints over it.
    drawLine(Pal.lapDefault, Offset(x0, y0), Offset(x1, y0), width * density, StrokeCap.Round)
    val p = Path()
    (0..36).forEach { i ->
        val u = i / 36f; val x = x0 + u * (x1 - x0)
        // 4 · pk · u · (1 − u) peaks at pk when u is 0.5. The factor 1 + clamp(height / 110 −
        // 0.75, 0.25, 1) runs from 1.25 to 2. For height 55 on a 100 px canvas: pk is 36 and the
        // factor 1.25, so the apex is 45 px above the baseline at y 82, i.e. y 37.
        val y = y0 - (4f * pk * u * (1f - u)) * (1f + (((l.height / 110f) - 0.75f).coerceIn(0.25f, 1f)))
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    // The arc stroke is 2.2 times width, scaled by density, with round caps.
    drawPath(p, c, style = Stroke(width * 2.2f * density, cap = StrokeCap.Round))
    // A thin line starts 10% along the baseline. It ends at x0 plus the rounded t of gE[0], raised
    // by (g − 1) × max(1, peakG / 2) × y0.
    val s = l.gE[0]; val v = Offset(x0 + 0.10f * (x1 - x0), y0); val vv = Offset(s.t.roundToInt() + x0, y0 - ((s.g.toFloat() - 1f) * max(1f, l.peakG * 0.5f)) * y0)
    drawLine(Pal.mute, v, vv, 1f, StrokeCap.Round)
}

// Value at a fraction (0..1) of the way through a lap's series.
private fun interp(values: List<Float>, at: Float): Float? = values.getOrNull((at * (values.size - 1)).roundToInt())

/**
 * Shows value then label in one monospace Text, e.g. "km/h  Speed".
 */
@Composable
private fun MiniMetric(label: String, value: String, @Suppress("UNUSED_PARAMETER") color: Color) { Box(Modifier.padding(vertical = 3.dp), contentAlignment = Alignment.CenterStart) { Text("$value  $label", fontFamily = Mono, color = Pal.textHi, fontSize = 11.sp) } }
