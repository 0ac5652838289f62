/*
 * Draws one tour scene as a screen mockup that fits its parent's constraints at a given aspect
 * ratio, then animates an overlay driven only by `progress`. The screenshot fills a rounded,
 * shadowed and bordered window. If the scene has a target, a canvas draws a dimming layer with a
 * hole, a pulsing ring and a shock ring; a hand cursor glides toward the target and fades; and an
 * optional callout pill pops in. Each phase is a clamped linear window over `progress`, so the
 * caller only advances that value and each recomposition draws the matching frame.
 */
package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * `aspect` is width over height, and `tourScene.shot` must be non-null because the `!!` throws
 * otherwise; target coordinates are fractions of the screen size.
 */
@Composable
internal fun BoxWithConstraintsScope.ScreenWindowContent(
    aspect: Float,
    tourScene: TourScene,
    progress: Float,
) {
    // Chooses the largest size that fits: with 400×600 dp available and aspect 0.5, min(600, 800)
    // gives a height of 600 and a width of 300; with aspect 2, min(600, 200) gives a height of 200
    // and a width of 400.
    val screenHeight = min(maxHeight.value, maxWidth.value / aspect)
    val screenWidth = screenHeight * aspect
    // The corner radius is 12% of the width, so a 300 dp wide window gets 36 dp corners.
    val windowShape = RoundedCornerShape((screenWidth * 0.12f).dp)
    val density = LocalDensity.current

    Box(
        modifier = Modifier
            .width(screenWidth.dp)
            .height(screenHeight.dp)
            .shadow(24.dp, windowShape, ambientColor = tourScene.color, spotColor = tourScene.color)
            .clip(windowShape)
            .border(
                2.5.dp,
                Brush.verticalGradient(
                    listOf(
                        tourScene.color.copy(alpha = 0.8f),
                        Color.White.copy(alpha = 0.2f),
                    ),
                ),
                windowShape,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // FillBounds stretches the screenshot to the window, so the target fractions map directly
        // onto image positions.
        Image(
            painter = painterResource(tourScene.shot!!),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // The cursor acts at the target and a callout explains it — derived
        // purely from `progress`.
        tourScene.target?.let { target ->
            val targetX = target.x * screenWidth
            val targetY = target.y * screenHeight
            val pulse = rememberPulse()
            // The dim ramps from alpha 0 at progress 0.42 to 0.5 at 0.54, so progress 0.48 gives
            // 0.25.
            val dimming = ((progress - 0.42f) / 0.12f).coerceIn(0f, 1f) * 0.5f
            // An offscreen layer keeps the BlendMode.Clear hole confined to this canvas's dim, so
            // the screenshot below stays visible through it.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
            ) {
                val targetPx = Offset(
                    density.run { targetX.dp.toPx() },
                    density.run { targetY.dp.toPx() },
                )
                drawRect(Color.Black.copy(alpha = dimming))
                // Punch a hole in the dim around the target.
                drawCircle(
                    Color.Black, radius = density.run { 31.dp.toPx() },
                    center = targetPx, blendMode = BlendMode.Clear,
                )
                if (progress > 0.42f) {
                    // The ring radius is 27 dp scaled by 0.92 + 0.16 × pulse, so a pulse of 0
                    // gives 24.84 dp and a pulse of 1 gives 29.16 dp.
                    drawCircle(
                        tourScene.color.copy(alpha = 0.6f + pulse * 0.4f),
                        radius = density.run { (27f * (0.92f + 0.16f * pulse)).dp.toPx() },
                        center = targetPx, style = Stroke(density.run { 3.dp.toPx() }),
                    )
                }
                // tap shock ring on arrival
                val waveT = ((progress - 0.40f) / 0.25f).coerceIn(0f, 1f)
                // waveT runs over progress 0.40 to 0.65, and the ring is skipped at both ends; at
                // progress 0.525, waveT is 0.5, which gives alpha 0.5 and a radius of 20 × 2.1 =
                // 42 dp.
                if (waveT > 0f && waveT < 1f) {
                    drawCircle(
                        Color.White.copy(alpha = 1f - waveT),
                        radius = density.run { (20f * (1f + waveT * 2.2f)).dp.toPx() },
                        center = targetPx, style = Stroke(density.run { 2.5.dp.toPx() }),
                    )
                }
            }
            // Cursor glides in from beside the target toward it, then fades out.
            val cursorIn = ((progress - 0.12f) / 0.26f).coerceIn(0f, 1f)
            // Smoothstep easing: a cursorIn of 0.25 yields t = 0.15625, while 0.5 stays 0.5.
            val t = cursorIn * cursorIn * (3f - 2f * cursorIn)
            val cursorOut = ((progress - 0.60f) / 0.15f).coerceIn(0f, 1f)
            // The cursor exists from progress 0.12 until the fade-out completes at 0.75.
            if (cursorIn > 0f && cursorOut < 1f) {
                // The start point is offset 70 dp toward the horizontal center and 110 dp lower,
                // capped 20 dp above the bottom edge; a target at (50, 100) on a 300×600 screen
                // starts from (120, 210).
                val startX = if (targetX < screenWidth / 2) 70f + targetX else targetX - 70f
                val startY = minOf(screenHeight - 20f, 110f + targetY)
                // ends slightly below-right of the target
                val cursorX = startX + (targetX + 14f - startX) * t
                val cursorY = startY + (targetY + 26f - startY) * t
                // The icon shrinks from 34 to 29 dp during 0.38–0.46 to suggest a press, and half
                // its size is subtracted below to center it on the cursor point.
                val px = if (progress > 0.38f && progress < 0.46f) 29f else 34f
                Box(
                    modifier = Modifier
                        .offset {
                            IntOffset(
                                x = density.run { (cursorX - px / 2f).dp.roundToPx() },
                                y = density.run { (cursorY - px / 2f).dp.roundToPx() },
                            )
                        }
                        .graphicsLayer(alpha = 1f - cursorOut),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Ico("hand.point.up.left.fill", px.dp, Color.White)
                }
            }
            // The callout scales from 0.85 to 1 and fades in over progress 0.45 to 0.55.
            val calloutIn = ((progress - 0.45f) / 0.10f).coerceIn(0f, 1f)
            tourScene.callout?.let { callout ->
                if (calloutIn > 0f) {
                    // A target in the lower half puts the callout 52 dp above it; otherwise the
                    // callout sits 52 dp below.
                    val above = targetY > screenHeight * 0.5f
                    val calloutY = targetY + (if (above) -52f else 52f)
                    // Clamping to 42–58% of the width and then subtracting 30% keeps the pill's
                    // left edge between 12% and 28% of the width; on a 300 dp screen a target at x
                    // 50 clamps to 126, which puts the left edge at 36 dp.
                    val calloutX = targetX.coerceIn(screenWidth * 0.42f, screenWidth * 0.58f)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .offset { IntOffset(0, density.run { (calloutY - 18f).dp.roundToPx() }) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Shadow and background come before padding, so the white pill wraps the
                        // padded single-line text.
                        BodyText(
                            text = callout,
                            size = 14f,
                            weight = FontWeight.Bold,
                            color = Color.Black,
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .offset {
                                    IntOffset(density.run { (calloutX - screenWidth * 0.3f).dp.roundToPx() }, 0)
                                }
                                .graphicsLayer(
                                    scaleX = 0.85f + 0.15f * calloutIn,
                                    scaleY = 0.85f + 0.15f * calloutIn,
                                    alpha = calloutIn,
                                )
                                .shadow(10.dp, CircleShape)
                                .background(Color.White, CircleShape)
                                .padding(horizontal = 14.dp, vertical = 9.dp),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
