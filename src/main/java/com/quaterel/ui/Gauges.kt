/*
 * Draws speedometer dials, a lap progress ring, a shift-light bar and a lap progress bar with
 * Compose. SpeedGauge turns km/h into a 0…1 fraction and passes it to GaugeArt, which animates it
 * and picks one of four DrawScope renderers by the look's gauge string. Every dial shares one
 * geometry: a point at fraction f sits at angle 135 + 270·f degrees, measured clockwise from 3
 * o'clock on the y-down canvas. scaleFor builds the tick and label fractions that only the default
 * dash renderer and GaugeArt's label ring use. LapRing reads AppCore and Cfg state, ShiftLightBar
 * reads Cfg, and LapProgressBar draws only from its arguments.
 */
package com.quaterel.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Units
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/** Arc geometry: 270° sweep starting at 135° (bottom-left) opening at the bottom. */
private const val SWEEP = 270f

/** Fraction of the sweep from which ticks, labels and segments are drawn red. */
private const val DANGER_F = 0.86f

/**
 * Smallest step from a fixed list that splits [top] into at most five parts;
 * 100 when none of them is large enough.
 */
private fun niceStep(top: Double): Double {
    // The list is scanned in ascending order, so the first step reaching top/5 wins: top 180 gives
    // 180/5 = 36 and step 40, and top 260 gives 52 and step 60. Above 500 nothing matches, and the
    // 100 fallback then yields more than five parts.
    for (s in listOf(5.0, 10.0, 15.0, 20.0, 25.0, 30.0, 40.0, 50.0, 60.0, 80.0, 100.0)) {
        if (s >= top / 5) return s
    }
    return 100.0
}

/**
 * Builds tick positions as fractions of the sweep, in four lists: labelled majors, plain minors,
 * minors at or past DANGER_F ("hot"), and majors. Each fraction is placed later at angle 135 +
 * SWEEP·f.
 */
private fun scaleFor(maxKmh: Double?): Scale {
    // The generic case gives 9 majors at 0, 0.125 … 1, and 32 minor fractions spaced 0.025 apart.
    // Only indices 36–39 (0.9 to 0.975) reach DANGER_F, so four ticks are hot; majors past it,
    // such as 0.875, stay in major.
    if (maxKmh == null || maxKmh <= 1.0) {
        // Generic scale without labels: 41 evenly spaced ticks.
        val major = (0..40).map { it / 40f }
        return Scale(
            labels = emptyList(),
            minor = major.filterIndexed { i, _ -> i % 5 != 0 }.filter { it < DANGER_F },
            major = major.filterIndexed { i, _ -> i % 5 == 0 },
            hot = major.filterIndexed { i, f -> i % 5 != 0 && f >= DANGER_F },
        )
    }
    // Labels and steps are in whatever value Units.toDisplay returns, not km/h, so a change of
    // speed unit changes the whole scale.
    val topD = Units.toDisplay(maxKmh)
    val step = niceStep(topD)
    val lab = mutableListOf<Pair<Int, Float>>()
    var d = 0.0
    // The 0.001 slack keeps a last label that lands exactly on the top despite float drift. With
    // top 180 and step 40, labels are 0, 40, 80, 120 and 160 (fraction 0.889); 200 is past the
    // top, so it is left out.
    while (d <= topD + 0.001) {
        lab += d.toInt() to (d / topD).toFloat()
        d += step
    }
    val minor = mutableListOf<Float>()
    val hot = mutableListOf<Float>()
    // Five substeps per step, so every fifth substep lands on a labelled major and is skipped by
    // the i % 5 check. Step 40 gives substep 8, and ticks at 8, 16, 24 and 32 come before the 40
    // label.
    val substep = step / 5
    var i = 1
    d = substep
    while (d < topD) {
        if (i % 5 != 0) {
            val f = (d / topD).toFloat()
            // With top 180, the cut-off is 0.86 × 180 = 154.8, so 152 stays minor, 160 is a major,
            // and 168 and 176 are hot.
            if (f >= DANGER_F) hot += f else minor += f
        }
        d += substep
        i++
    }
    // Majors are exactly the label fractions, so major ticks and label numbers always line up.
    return Scale(lab, minor, lab.map { it.second }, hot)
}

private fun rad(deg: Double) = deg * PI / 180.0

/**
 * Draws radial ticks whose outer end lies on radius r and which point inward by len, centred on
 * the canvas. Callers pass the same radius for every tick band.
 */
private fun DrawScope.arcTicks(
    fracs: List<Float>,
    r: Float,
    len: Float,
    color: Color,
    width: Float,
) {
    val cx = size.width / 2f
    val cy = size.height / 2f
    for (f in fracs) {
        val a = rad(135.0 + SWEEP * f)
        val ca = cos(a).toFloat()
        val sa = sin(a).toFloat()
        drawLine(
            color = color,
            start = Offset(cx + (r - len) * ca, cy + (r - len) * sa),
            end = Offset(cx + r * ca, cy + r * sa),
            strokeWidth = width,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Speedometer dial for the current look. [fraction] is the fill 0…1, [maxKmh]
 * the top of the scale in km/h (null = generic scale without labels);
 * [topFraction] is the position of the top-speed marker (null = none).
 */
@Composable
fun GaugeArt(
    fraction: Float,
    modifier: Modifier = Modifier,
    look: Look.Choice = Look.choice,
    maxKmh: Double? = null,
    topFraction: Float? = null,
) {
    // The tween eases each new fraction over 300 ms, so the needle glides between speed updates
    // instead of jumping.
    val animated by animateFloatAsState(
        targetValue = fraction,
        animationSpec = tween(durationMillis = 300),
    )
    // Clamped here because any caller may pass a value outside 0…1; every renderer below assumes
    // the fill is within the sweep.
    val f = animated.coerceIn(0f, 1f)
    val accent = Look.accentColor(look)
    val accent2 = Look.accentDef(look).second
    val g = look.gauge
    val unit = Units.speedUnit()
    // Keyed on the unit too, so a unit switch rebuilds the labels even when maxKmh stays the same.
    val scale = remember(maxKmh, unit) { scaleFor(maxKmh) }

    BoxWithConstraints(modifier = modifier) {
        val minDp = minOf(maxWidth.value, maxHeight.value)
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Each renderer sizes its dial from the shorter side, so a non-square canvas gets a
            // circular dial centred in it.
            val s = minOf(size.width, size.height) // arc diameter in px
            // Any gauge string other than the three named ones falls through to the dash style,
            // which is also the only one that uses scale and topFraction.
            when (g) {
                "classic" -> drawClassic(s, f, accent, look.glow)
                "segments" -> drawSegments(s, f, accent, look.glow)
                "thin" -> drawThin(s, f, accent, look.glow)
                else -> drawDash(s, f, accent, accent2, look.glow, scale, topFraction)
            }
        }
        // Major tick numbers as one uniform ring, only on the full dash style.
        if ((g != "classic" && g != "segments" && g != "thin") && maxKmh != null && maxKmh > 1.0) {
            // Label placement works in dp from minDp and puts the centre at minDp/2 on both axes,
            // so it matches the Canvas centre only in a square box, as SpeedGauge provides.
            val labSize = minDp * 0.16f
            // 0.062 is drawDash's stroke ratio, so labels sit 2.75 strokes in from the edge,
            // inside the tick band at 1.45 strokes. Example: minDp 300 gives r = 150 − 51.15 =
            // 98.85, and the 0 label at 135° centres at about (80.1, 219.9).
            val r = minDp / 2f - 0.062f * minDp * 2.75f
            val center = minDp / 2f
            for (tk in scale.labels) {
                val a = rad(135.0 + SWEEP * tk.second)
                val x = center + r * cos(a).toFloat()
                val y = center + r * sin(a).toFloat()
                val hot = tk.second >= DANGER_F
                // The box is labSize wide and half as tall, so subtracting labSize/2 and labSize/4
                // centres the text on the computed point.
                Box(
                    Modifier
                        .then(Modifier.size(labSize.dp, (labSize * 0.5f).dp).then(Modifier.offset((x - labSize / 2f).dp, (y - labSize / 4f).dp))),
                    contentAlignment = Alignment.Center,
                ) {
                    NumText(
                        tk.first.toString(),
                        size = minDp * 0.05f,
                        weight = FontWeight.SemiBold,
                        color = if (hot) Pal.bad.copy(alpha = 0.8f) else Color.White.copy(alpha = 0.5f),
                    )
                }
            }
        }
    }
}

/** DASH style: track, tick bands, gradient accent fill with an end dot, and the top-speed marker. */
private fun DrawScope.drawDash(
    s: Float,
    f: Float,
    accent: Color,
    accent2: Color,
    glow: Boolean,
    scale: Scale,
    topFraction: Float?,
) {
    // With stroke 6.2% of the diameter, a 500 px dial draws a 31 px track.
    val stroke = s * 0.062f
    val r = s / 2f
    val cx = size.width / 2f
    val cy = size.height / 2f
    val center = Offset(cx, cy)
    // The arc's bounds are inset by half a stroke, so the outer edge of the stroke touches radius
    // r and nothing is clipped at the canvas edge.
    val tl = Offset(cx - r + stroke / 2f, cy - r + stroke / 2f)
    val arcSize = Size(s - stroke, s - stroke)
    drawArc(Color.White.copy(alpha = 0.07f), 135f, SWEEP, false, tl, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
    // All three tick bands share one outer radius, so they end on one circle and only length,
    // width and colour tell them apart.
    val tickR = r - 1.45f * stroke
    arcTicks(scale.minor, tickR, s * 0.022f, Color.White.copy(alpha = 0.16f), 1.5f.dp.toPx())
    arcTicks(scale.hot, tickR, s * 0.022f, Pal.bad.copy(alpha = 0.55f), 1.5f.dp.toPx())
    arcTicks(scale.major, tickR, s * 0.042f, Color.White.copy(alpha = 0.42f), 2.5f.dp.toPx())
    // Below 0.005 no fill, glow or end dot is drawn, so an idle dial shows only the track and
    // ticks.
    if (f > 0.005f) {
        if (glow) {
            drawArc(accent.copy(alpha = 0.10f), 135f, SWEEP * f, false, tl, arcSize, style = Stroke(stroke * 2.4f, cap = StrokeCap.Round))
            drawArc(accent.copy(alpha = 0.18f), 135f, SWEEP * f, false, tl, arcSize, style = Stroke(stroke * 1.6f, cap = StrokeCap.Round))
        }
        // Sweep-gradient stops are fractions of a full turn starting at 3 o'clock, while the fill
        // covers 270·f degrees, or 0.75·f of a turn. The stops therefore scale with f: at f = 0.5
        // the colour reaches 0.85 alpha at 0.1875 and full accent at the fill's end, 0.375.
        val brush = Brush.sweepGradient(
            0.0f to accent.copy(alpha = 0.25f),
            (0.75f * f) / 2f to accent.copy(alpha = 0.85f),
            (0.75f * f) to accent,
            1f to accent,
            center = center,
        )
        // Rotating by 135° lines up the gradient's zero angle with the arc start, which is why the
        // arc inside starts at 0° rather than 135°.
        rotate(degrees = 135f, pivot = center) {
            drawArc(brush, 0f, SWEEP * f, false, tl, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
        }
        // The end dot sits on the stroke's centreline, where the fill ends.
        val ang = rad(135.0 + SWEEP * f)
        val dotR = r - stroke / 2f
        val dot = Offset(cx + dotR * cos(ang).toFloat(), cy + dotR * sin(ang).toFloat())
        if (glow) drawCircle(accent.copy(alpha = 0.45f), stroke * 0.75f, dot)
        drawCircle(Color.White, stroke * 0.36f, dot)
    }
    // Values up to 0.01 draw no marker, and values past 1 are pinned to the end of the sweep.
    if (topFraction != null && topFraction > 0.01f) {
        val a = rad(135.0 + SWEEP * topFraction.coerceAtMost(1f))
        val ir = r - stroke / 2f
        // The marker spans 0.75 stroke on each side of the track centreline, so it sticks out past
        // both edges of the track.
        val pad = stroke * 0.75f
        drawLine(
            color = accent2,
            start = Offset(cx + (ir - pad) * cos(a).toFloat(), cy + (ir - pad) * sin(a).toFloat()),
            end = Offset(cx + (ir + pad) * cos(a).toFloat(), cy + (ir + pad) * sin(a).toFloat()),
            strokeWidth = maxOf(3.dp.toPx(), 0.011f * s),
            cap = StrokeCap.Round,
        )
    }
}

/** CLASSIC style: thick arc with a green→yellow→accent→red gradient fill and plain ticks. */
private fun DrawScope.drawClassic(s: Float, f: Float, accent: Color, glow: Boolean) {
    val stroke = s * 0.076f
    val r = s / 2f
    val cx = size.width / 2f
    val cy = size.height / 2f
    val center = Offset(cx, cy)
    val tl = Offset(cx - r + stroke / 2f, cy - r + stroke / 2f)
    val arcSize = Size(s - stroke, s - stroke)
    drawArc(Color.White.copy(alpha = 0.08f), 135f, SWEEP, false, tl, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
    // 31 ticks along the arc, longer every fifth.
    val rr = r - 0.11f * s
    for (d in 0..30) {
        val a = rad(135.0 + SWEEP * d / 30.0)
        val big = d % 5 == 0
        val len = (if (big) 13 else 6).dp.toPx()
        drawLine(Color.White.copy(alpha = 0.22f), Offset(cx + (rr - len) * cos(a).toFloat(), cy + (rr - len) * sin(a).toFloat()), Offset(cx + rr * cos(a).toFloat(), cy + rr * sin(a).toFloat()), 2.dp.toPx(), StrokeCap.Round)
    }
    if (f > 0.005f) {
        if (glow) drawArc(accent.copy(alpha = 0.2f), 135f, SWEEP * f, false, tl, arcSize, style = Stroke(stroke * 1.8f, cap = StrokeCap.Round))
        // Stops do not scale with f, so the fill reveals a fixed colour band. Accent sits at half
        // a turn, two thirds of the way along the sweep, and the last colour is reached only at
        // 0.75, the very end of the arc.
        val brush = Brush.sweepGradient(
            0.0f to Pal.good,
            0.25f to Pal.yellow,
            0.5f to accent,
            0.75f to Color(1f, 0.1f, 0.1f),
            1f to Color(1f, 0.1f, 0.1f),
            center = center,
        )
        rotate(degrees = 135f, pivot = center) {
            drawArc(brush, 0f, SWEEP * f, false, tl, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
        }
    }
}

/** SEGMENTS style: a ring of LED bars sweeping clockwise from the bottom-left. */
private fun DrawScope.drawSegments(s: Float, f: Float, accent: Color, glow: Boolean) {
    // 42 bars give 41 gaps, so bar i sits at i/41 of the sweep.
    val count = 42
    val r = s / 2f
    val len = 0.085f * s
    val thick = 0.024f * s
    val cx = size.width / 2f
    val cy = size.height / 2f
    val center = Offset(cx, cy)
    for (i in 0 until count) {
        val tt = i.toFloat() / (count - 1)
        // The 1e-4 slack lets float rounding light a bar whose position equals f. A fill of 0.005
        // or less lights none.
        val on = f > 0.005f && tt <= f + 1e-4f
        // Bars 36–41 (36/41 ≈ 0.878) turn Pal.bad when lit; bar 35 (≈ 0.854) stays accent.
        val danger = tt > DANGER_F
        val h = if (i % 5 == 0) len * 1.25f else len
        val col = if (on) (if (danger) Pal.bad else accent) else Color.White.copy(alpha = 0.09f)
        val lower = -135f
        // Each bar is laid out upright above the centre at 12 o'clock and then turned. A rotation
        // of −135° points it to the bottom-left, and +135° at tt = 1 points it to the
        // bottom-right, matching the arcs' sweep.
        rotate(degrees = lower + SWEEP * tt, pivot = center) {
            // The halo is drawn first so the bar covers it; it is twice as wide and one thickness
            // longer, and it stays accent-coloured even over red bars.
            if (on && glow) drawRoundRect(
                color = accent.copy(alpha = 0.18f),
                topLeft = Offset(cx - thick, cy - r + 0.8f * len - h / 2f - thick * 0.5f),
                size = Size(thick * 2f, h + thick),
                cornerRadius = CornerRadius(thick, thick),
            )
            drawRoundRect(
                color = col,
                topLeft = Offset(cx - thick / 2f, cy - r + 0.8f * len - h / 2f),
                size = Size(thick, h),
                cornerRadius = CornerRadius(thick / 2f, thick / 2f),
            )
        }
    }
}

/** THIN style: thin track, accent fill and a bead at the end of the fill. */
private fun DrawScope.drawThin(s: Float, f: Float, accent: Color, glow: Boolean) {
    val stroke = 0.03f * s
    val r = s / 2f
    val cx = size.width / 2f
    val cy = size.height / 2f
    val tl = Offset(cx - r + stroke / 2f, cy - r + stroke / 2f)
    val arcSize = Size(s - stroke, s - stroke)
    drawArc(Color.White.copy(alpha = 0.1f), 135f, SWEEP, false, tl, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
    if (f > 0.005f) {
        if (glow) drawArc(accent.copy(alpha = 0.22f), 135f, SWEEP * f, false, tl, arcSize, style = Stroke(stroke * 3f, cap = StrokeCap.Round))
        drawArc(accent, 135f, SWEEP * f, false, tl, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
    }
    // The bead is placed outside the f check, so at zero fill it still shows at the start of the
    // sweep.
    val ang = rad(135.0 + SWEEP * f)
    val dotR = r - stroke / 2f
    val dot = Offset(cx + dotR * cos(ang).toFloat(), cy + dotR * sin(ang).toFloat())
    if (glow) drawCircle(accent.copy(alpha = 0.4f), stroke * 2f, dot)
    drawCircle(Color.White, stroke * 1.1f, dot)
}

/**
 * Speedometer dial with the speed and unit readout. [inner] is drawn over the
 * dial and gets the dial's size in dp.
 */
@Composable
fun SpeedGauge(
    kmh: Double,
    maxKmh: Double,
    topKmh: Double?,
    modifier: Modifier = Modifier,
    inner: @Composable (minDp: Float) -> Unit = {},
) {
    // The 1.0 floor on the scale top avoids dividing by zero or by a negative number. Example: 90
    // of 180 km/h gives 0.5, and 250 of 180 clamps to 1.
    val frac = (kmh / maxOf(maxKmh, 1.0)).coerceIn(0.0, 1.0).toFloat()
    // A top speed of 1 km/h or less yields null, so GaugeArt draws no marker.
    val topFrac = topKmh?.takeIf { it > 1.0 }?.let { (it / maxOf(maxKmh, 1.0)).coerceIn(0.0, 1.0).toFloat() }
    Box(modifier = modifier.padding(14.dp), contentAlignment = Alignment.Center) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val minDp = minOf(maxWidth.value, maxHeight.value)
            // The dial is squared to the shorter side of the padded area, which GaugeArt's label
            // placement relies on.
            Box(modifier = Modifier.size(minDp.dp).align(Alignment.Center), contentAlignment = Alignment.Center) {
                GaugeArt(fraction = frac, modifier = Modifier.fillMaxSize(), look = Look.choice, maxKmh = maxKmh, topFraction = topFrac)
                // inner is drawn after the dial and before the readout, so the number and unit sit
                // on top of whatever inner draws.
                inner(minDp)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    NumText(Units.speedNumber(kmh).toString(), size = minDp * 0.30f, weight = FontWeight.ExtraBold, align = TextAlign.Center)
                    CapText(Units.speedUnit().uppercase(), size = maxOf(11f, minDp * 0.045f), weight = FontWeight.Bold, color = Pal.dim, tracking = 2f)
                }
            }
        }
    }
}

/** Lap progress ring with quarter ticks, a ghost marker and a LAP/READY chip below it. */
@Composable
fun LapRing(f: Float) {
    // Read so the ring recomposes on every revision.
    AppCore.rev
    // The early return skips the animation below as well, so a ring switched back on starts its
    // animation fresh.
    if (!Cfg.lapRingOn) return
    val tr = AppCore.tracker
    val lap = tr.lap
    val timing = lap.timing
    // A missing lap progress counts as 0, and the ring shows no fill while timing is off.
    val prog = if (timing) lap.lapProgress ?: 0.0 else 0.0
    val animProgress by animateFloatAsState(
        targetValue = prog.toFloat(),
        animationSpec = tween(durationMillis = 400),
    )
    val ghostP = if (timing) lap.ghostProgress else null
    // f is the size in dp the ring scales from; 300 gives a 186 dp ring.
    val size = 0.62f * f
    val stroke = 6.dp
    Box(modifier = Modifier.size(size.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val s = minOf(this.size.width, this.size.height)
            val st = stroke.toPx()
            // The radius is inset by half a stroke so the whole stroke stays inside the canvas.
            val r = (s / 2f) - st / 2f
            val cx = this.size.width / 2f
            val cy = this.size.height / 2f
            val tl = Offset(cx - r, cy - r)
            val arcSize = Size(r * 2f, r * 2f)
            drawArc(Color.White.copy(alpha = 0.07f), 0f, 360f, false, tl, arcSize, style = Stroke(st))
            if (timing) {
                // The fill starts at −90°, straight up, and runs clockwise for a full turn at
                // progress 1.
                if (animProgress > 0f) drawArc(Pal.accent2, -90f, animProgress * 360f, false, tl, arcSize, style = Stroke(st, cap = StrokeCap.Round))
                // Four quarter ticks across the ring, one of them straight up.
                for (q in 1..4) {
                    // q % 4 maps q = 4 back to 0, giving angles −90, 0, 90 and 180: up, right,
                    // down and left. Each tick extends 6 dp on both sides of the ring.
                    val ang = rad(-90.0 + (q % 4) * 90.0)
                    drawLine(Color.White.copy(alpha = 0.35f), Offset(cx + (r - 6.dp.toPx()) * cos(ang).toFloat(), cy + (r - 6.dp.toPx()) * sin(ang).toFloat()), Offset(cx + (r + 6.dp.toPx()) * cos(ang).toFloat(), cy + (r + 6.dp.toPx()) * sin(ang).toFloat()), 2.dp.toPx(), StrokeCap.Round)
                }
                if (ghostP != null) {
                    val ga = rad(-90.0 + ghostP * 360.0)
                    // The ghost dot is placed 2 dp inside the ring's centreline at the ghost's
                    // progress angle.
                    drawCircle(Color.White, 5.5f.dp.toPx(), Offset(cx + (r - 2.dp.toPx()) * cos(ga).toFloat(), cy + (r - 2.dp.toPx()) * sin(ga).toFloat()))
                }
            }
        }
        // The 10 dp offset drops the chip so it hangs over the ring's bottom edge.
        Box(modifier = Modifier.align(Alignment.BottomCenter).offset(y = 10.dp)) {
            CapText(
                text = if (timing) "LAP ${lap.lapNumber}" else "READY",
                size = 13f,
                weight = FontWeight.ExtraBold,
                color = Pal.text,
                tracking = 1.5f,
                modifier = Modifier.background(Color.Black.copy(alpha = 0.55f), CircleShape).padding(horizontal = 10.dp, vertical = 3.dp),
            )
        }
    }
}

/** 10-LED shift-light bar (green→yellow→red); all bars flash at the limit. */
@Composable
fun ShiftLightBar(kmh: Double) {
    val shift = Cfg.shiftKmh
    if (!Cfg.shiftOn || shift <= 10.0) return
    // start is shiftStartPct percent of the shift speed: 70 of 100 km/h gives a start of 70 km/h.
    val start = (Cfg.shiftStartPct * shift) / 100.0
    val f = ((kmh - start) / maxOf(shift - start, 1.0)).coerceIn(0.0, 1.0)
    // With shift 100 and start 70, 85 km/h gives f = 0.5 and 5 + 1 = 6 lit bars, 70 km/h gives 0,
    // and 99 km/h gives 9 + 1 = 10.
    val lit = (floor(f * 10).toInt() + if (kmh > start) 1 else 0)
    val over = kmh >= shift
    val flash = remember { mutableStateOf(true) }
    // Keyed on over, so each crossing of the limit cancels the running loop and starts a new one.
    // While over, flash toggles every 120 ms; once below, the new effect sets flash back to true.
    LaunchedEffect(over) {
        while (over) { flash.value = !flash.value; delay(120) }
        flash.value = true
    }
    Row(modifier = Modifier.fillMaxWidth().height(14.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        for (i in 0 until 10) {
            // At or past the limit the lit count is ignored, and all ten bars blink together.
            val on = if (over) flash.value else i < lit
            // Bars 0–3 use Pal.good, bars 4–6 Pal.yellow and bars 7–9 Pal.bad.
            val c = when { i < 4 -> Pal.good; i < 7 -> Pal.yellow; else -> Pal.bad }
            Box(Modifier.weight(1f).height(14.dp).background(if (on) c else Color.White.copy(alpha = 0.08f), CircleShape))
        }
    }
}

/** Horizontal lap progress bar with quarter ticks and an optional marker. */
@Composable
fun LapProgressBar(progress: Double?, markerProgress: Double?, modifier: Modifier = Modifier) {
    val accent = Pal.accent
    val animP by animateFloatAsState(
        targetValue = if (progress == null) 0f else (progress.coerceIn(0.0, 1.0)).toFloat(),
        animationSpec = tween(durationMillis = 400),
    )
    Canvas(modifier = modifier.fillMaxWidth().height(9.dp)) {
        val w = size.width
        val h = size.height
        drawRoundRect(Color.White.copy(alpha = 0.08f), topLeft = Offset(0f, 0f), size = Size(w, h), cornerRadius = CornerRadius(h / 2f))
        if (progress != null) {
            // The fill is at least one bar-height wide, so any non-null progress, even 0, shows a
            // round pill; null progress shows only the track.
            val fillW = maxOf(h, w * animP)
            drawRoundRect(
                brush = Brush.horizontalGradient(listOf(accent.copy(alpha = 0.45f), accent), startX = 0f, endX = fillW),
                topLeft = Offset(0f, 0f),
                size = Size(fillW, h),
                cornerRadius = CornerRadius(h / 2f),
            )
        }
        // Dividers at 1/4, 1/2 and 3/4 of the width are drawn after the fill, so they stay visible
        // over it; each is 2 dp wide and centred on its point.
        for (i in 1..3) drawRect(Color.Black.copy(alpha = 0.35f), topLeft = Offset(w * i / 4f - 1.dp.toPx(), 0f), size = Size(2.dp.toPx(), h))
        if (markerProgress != null) {
            // The marker is drawn last and centred at w·mp, so at 0 or 1 half of the dot lies past
            // the end of the bar.
            val mp = markerProgress.coerceIn(0.0, 1.0).toFloat()
            drawCircle(Color.White, 4.5f.dp.toPx(), Offset(w * mp, h / 2f))
        }
    }
}
