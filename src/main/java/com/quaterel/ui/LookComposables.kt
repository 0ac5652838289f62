/*
 * Shared styling layer that reads the current Look.choice every time it runs and turns it into
 * backdrops, card surfaces and text. AppBackdrop paints a gradient, can add topographic rings from
 * the hills list, and can add a top glow. cardSurface maps the choice's cards string to a
 * background-and-border chain, and card wraps it with full width and padding. The text composables
 * pass size, weight and colour to Text, and the font families come from Look.
 */
package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// Draws wobbly contour rings around each hill, like a topographic map.
private fun DrawScope.drawTopo(color: Color) {
    // Ring spacing follows the longer side so rings keep their proportions in either orientation:
    // on a 1000 px long edge, ring 1 has a base radius of 34 px and ring 11 about 374 px.
    val longEdge = max(size.width, size.height)
    hills.forEach { hill ->
        val cx = hill.x * size.width
        val cy = hill.y * size.height
        for (ring in 1..hill.rings) {
            val base = ring * longEdge * 0.034f
            val path = Path().apply {
                val segments = 96
                // The range is inclusive, so 97 points are made and the last one lands at 2π, back
                // on the first; close() then seals the joint.
                for (i in 0..segments) {
                    val a = (i.toDouble() / segments) * 2 * PI
                    // The two sine terms have amplitudes 0.10 and 0.05, so the radius factor stays
                    // between 0.85 and 1.15. The seed shifts the phase per hill and the ring terms
                    // shift it per ring, so neighbouring rings wobble differently.
                    val noise = 1.0 + 0.10 * sin(3 * a + hill.seed + 0.35 * ring) + 0.05 * sin(5 * a - hill.seed * 1.7 + ring * 0.2)
                    val r = noise.toFloat() * base
                    // Scaling only y by 0.8 squashes each ring into a shape 80% as tall as it is
                    // wide.
                    val bulge = 0.8f
                    val px = cos(a).toFloat() * r + cx
                    val py = r * sin(a).toFloat() * bulge + cy
                    if (i == 0) {
                        moveTo(px, py)
                    } else {
                        lineTo(px, py)
                    }
                }
                close()
            }
            // Every fourth ring (4, 8, 12) is drawn thicker, like index contours on a map.
            val stroke = if (ring % 4 == 0) 1.3f else 0.8f
            drawPath(path, color, style = Stroke(width = stroke.dp.toPx()))
        }
    }
}

@Composable
fun AppBackdrop(modifier: Modifier = Modifier, choice: Look.Choice = Look.choice) {
    val top = Look.bgTop(choice)
    val bot = Look.bgBottom(choice)
    val accent = Look.accentColor(choice)

    Canvas(modifier.fillMaxSize()) {
        // Listing bot twice holds the bottom colour solid over the lower half, so the fade from
        // top happens in the upper half.
        drawRect(Brush.verticalGradient(listOf(top, bot, bot)))
        // The pattern must equal "topo" exactly; any other value leaves only the gradient.
        if (choice.pattern == "topo") {
            drawTopo(Color.White.copy(alpha = 0.04f))
        }
        if (choice.glow) {
            // The glow is centred on the top edge's midpoint and fades from 14% accent to
            // transparent over 460 dp.
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = 0.14f), Color.Transparent),
                    center = Offset(size.width / 2f, 0f),
                    radius = 460.dp.toPx(),
                ),
            )
        }
    }
}

fun Modifier.cardSurface(radius: Float = 22f): Modifier {
    val choice = Look.choice
    val shape = Look.shape(radius)
    val r = Look.radius(radius)
    val accent = Look.accent

    // A cards value not matched below falls through to the else branch, which draws the
    // accent-tinted style.
    return when (choice.cards) {
        "solid" -> this
            .background(Color.White.copy(alpha = 0.10f), shape)
            .border(1.dp, Color.White.copy(alpha = 0.06f), shape)

        "glass" -> this
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.10f),
                        Color.White.copy(alpha = 0.04f)
                    )
                ), shape
            )
            .border(1.dp, Color.White.copy(alpha = 0.08f), shape)

        "outline" -> this
            .background(Color.White.copy(alpha = 0.03f), shape)
            .border(1.5.dp, accent.copy(alpha = 0.35f), shape)

        else -> {
            this
                .background(Color.White.copy(alpha = 0.055f), shape)
                .drawBehind {
                    // The same radius is converted to pixels here so the tint's corners match the
                    // clipped shape from Look.shape.
                    val corner = CornerRadius(r.dp.toPx(), r.dp.toPx())
                    // The tint fades from the top-left corner to the centre, leaving the
                    // lower-right part untinted.
                    drawRoundRect(
                        brush = Brush.linearGradient(
                            colors = listOf(accent.copy(alpha = 0.08f), Color.Transparent),
                            start = Offset.Zero,
                            end = Offset(size.width / 2f, size.height / 2f)
                        ),
                        cornerRadius = corner
                    )
                }
                .border(
                    1.dp,
                    Brush.linearGradient(
                        colors = listOf(
                            accent.copy(alpha = 0.32f),
                            Color.White.copy(alpha = 0.07f),
                            Color.White.copy(alpha = 0.03f)
                        ),
                        start = Offset.Zero,
                        end = Offset.Infinite
                    ),
                    shape
                )
        }
    }
}

/// A full-width card surface with its content padded in by [pad] dp.
fun Modifier.card(pad: Int = 16): Modifier = fillMaxWidth().cardSurface().padding(pad.dp)

/// Bottom gap for tab screens, so their content clears the tab bar below.
fun Modifier.tabBarInset(): Modifier = padding(bottom = 8.dp)

@Composable
fun NumText(
    text: String,
    size: Float,
    weight: FontWeight = FontWeight.Bold,
    color: Color = Pal.text,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    maxLines: Int = 1,
    flag: Boolean = false
) {
    // Weights from SemiBold up count as bold when choosing the number font; other weights, Medium
    // among them, do not.
    val isBold = weight == FontWeight.Bold || weight == FontWeight.ExtraBold ||
        weight == FontWeight.Black || weight == FontWeight.SemiBold
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = Look.numFamily(Look.choice, isBold),
        textAlign = align,
        maxLines = maxLines
    )
}

@Composable
fun CapText(
    text: String,
    size: Float = 12f,
    weight: FontWeight = FontWeight.Bold,
    color: Color = Pal.dim,
    tracking: Float = 1.4f,
    modifier: Modifier = Modifier,
    align: TextAlign? = null
) {
    // Keying on text and size resets the scale to 1 whenever either changes, so new text gets a
    // fresh fit. Each overflowing layout lowers the scale, which recomposes and lays the text out
    // again: 1, 0.9, 0.81 and so on, reaching the 0.5 floor on the seventh step because 0.9^7 ≈
    // 0.478 is clamped.
    var scale by remember(text, size) { mutableFloatStateOf(1f) }
    val effectiveSize = (size * scale).sp
    val fontFamily = Look.capFamily(
        Look.choice,
        weight == FontWeight.ExtraBold || weight == FontWeight.Black
    )
    // Letter spacing shrinks with the font, so the spacing doesn't take over as the text narrows.
    val spacing = (tracking * scale).sp
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = effectiveSize,
        fontWeight = weight,
        fontFamily = fontFamily,
        letterSpacing = spacing,
        textAlign = align,
        maxLines = 1,
        softWrap = false,
        onTextLayout = { layout ->
            // Shrink step by step until the text fits, down to half size.
            if (layout.hasVisualOverflow && scale > 0.5f) {
                scale = max(0.5f, scale * 0.9f)
            }
        }
    )
}

@Composable
fun BodyText(
    text: String,
    size: Float = 15f,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Pal.text,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE
) {
    // maxLines defaults to Int.MAX_VALUE, so body text wraps freely unless the caller caps it.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = Look.textFamily(Look.choice),
        textAlign = align,
        maxLines = maxLines
    )
}

@Composable
fun Caption(text: String, modifier: Modifier = Modifier, color: Color = Pal.dim) {
    // When Look.race is true, captions use tighter tracking (1.0 instead of 1.6).
    CapText(text, 11.5f, FontWeight.Bold, color, tracking = if (Look.race) 1.0f else 1.6f, modifier = modifier)
}

@Composable
fun Chip(text: String, color: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(color.copy(alpha = 0.15f), CircleShape)
            .border(1.dp, color.copy(alpha = 0.25f), CircleShape)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The solid 7 dp dot uses the full colour, while the pill behind it uses the same colour
        // at 15% fill and 25% border.
        Box(
            Modifier
                .size(7.dp)
                .background(color, CircleShape)
        )
        Spacer(Modifier.width(6.dp))
        CapText(text, 11f, FontWeight.ExtraBold, color, tracking = if (Look.race) 0.6f else 1.2f)
    }
}

/**
 * Three hills are placed near the top-left, right-middle and bottom-left, given as fractions of
 * the canvas.
 */
private val hills: List<Hill> = listOf(
    Hill(x = 0.12f, y = 0.10f, rings = 11, seed = 0.7),
    Hill(x = 0.95f, y = 0.42f, rings = 14, seed = 2.1),
    Hill(x = 0.28f, y = 0.88f, rings = 12, seed = 4.3),
)

/**
 * Converts a Float to Dp through Compose's dp extension property.
 */
fun Float.dpOf() = dp
