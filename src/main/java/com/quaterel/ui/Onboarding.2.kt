package com.quaterel.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun SplashView(onDone: () -> Unit) {
    var target by remember { mutableStateOf(0f) }
    var named by remember { mutableStateOf(false) }
    val sweep by animateFloatAsState(target, animationSpec = tween(900), label = "sweep")
    // The 400 ms start delay makes the icon and title appear only after the arc is already moving.
    val nameR by animateFloatAsState(if (named) 1f else 0f, animationSpec = tween(500, 400), label = "name")
    // Runs once, on first composition. Setting both targets starts the two animations, and onDone
    // fires after 1500 ms, once both have ended: the arc takes 900 ms and the name takes 400 + 500
    // ms.
    LaunchedEffect(Unit) {
        target = 0.78f
        named = true
        delay(1500)
        onDone()
    }
    Box(Modifier.fillMaxSize()) {
        AppBackdrop()
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(170.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(170.dp)) {
                    val lw = 18.dp.toPx()
                    val pad = lw / 2
                    // Inset by half the stroke width so the stroke stays inside the 170 dp canvas.
                    val arcSize = androidx.compose.ui.geometry.Size(size.width - lw, size.height - lw)
                    val tl = Offset(pad, pad)
                    // In the rotated frame, angle 0 sits at 135°, so a 270° arc runs clockwise to
                    // 45° and leaves its gap at the bottom. The gradient turns with it, so stop 0
                    // sits at the arc start and stop 0.75 (270/360) at the full-arc end.
                    rotate(135f) {
                        drawArc(Color.White.copy(alpha = 0.08f), 0f, 270f, false, topLeft = tl, size = arcSize, style = Stroke(lw, cap = StrokeCap.Round))
                        val grad = Brush.sweepGradient(
                            0f to Pal.good, 0.25f to Color(0xFFFFD60A), 0.5f to Pal.accent,
                            0.75f to Color(0xFFFF453A), 1f to Color(0xFFFF453A),
                        )
                        // With a target of 0.78, the drawn arc settles at about 210.6°.
                        drawArc(Pal.accent.copy(alpha = 0.18f), 0f, 270f * sweep, false,
                            topLeft = tl, size = arcSize, style = Stroke(lw * 1.9f, cap = StrokeCap.Round))
                        drawArc(grad, 0f, 270f * sweep, false, topLeft = tl, size = arcSize,
                            style = Stroke(lw, cap = StrokeCap.Round))
                    }
                }
                // As nameR goes from 0 to 1, the scale grows from 0.6 to 1.0.
                Box(Modifier.scale(0.6f + nameR * 0.4f).alpha(nameR)) { Ico("flag.checkered", 44.dp, Color.White) }
            }
            // The title rises from 10 dp below its place to 0.
            CapText("QUATEREL", 34f, FontWeight.ExtraBold, Color.White, 6f, Modifier.alpha(nameR).offset(y = (10 * (1 - nameR)).dp))
        }
    }
}
