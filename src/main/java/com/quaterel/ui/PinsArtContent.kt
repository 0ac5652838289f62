/*
 * Draws a rounded loop track inset within the enclosing box, with an orange hazard marker and an
 * accent rider puck both placed on it through the same shape's pointAt. It then overlays an
 * exclamation glyph on the hazard and, when warning is set, a ROCKS AHEAD tag at the top.
 */
package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.max

/** [pinAt] = obstacle t along the loop; [prog] = rider t; [warning] shows the
 *  ROCKS AHEAD tag and a stronger halo; [accent] = accent colour for the rider puck. */
private class PinsArtContent(
    private val pinAt: Float,
    private val prog: Float,
    private val warning: Boolean,
    private val accent: Color,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Constraints are in pixels, so w, h, inset and the pointAt results are all pixels; the
        // glyph offset below divides by density to get back to dp.
        val w = scope.constraints.maxWidth.toFloat()
        val h = scope.constraints.maxHeight.toFloat()
        val density = LocalDensity.current.density
        // On a 360-by-200dp box at density 2 this gives a 616-by-296px loop rect starting at
        // 52,52.
        val inset = 26f * density
        // Keyed only on w and h, so changes to pinAt or prog reuse the cached shape.
        val shape = remember(w, h) { LoopShape.inRect(inset, inset, w - inset * 2f, h - inset * 2f) }
        val pinPt = shape.pointAt(pinAt)
        // Floored at 0.002 so a rider at 0 or below sits just past the loop's start.
        val ridPt = shape.pointAt(max(0.002f, prog))

        // Loop track as a rounded stroke, then hazard and rider markers as dots/rings.
        Canvas(Modifier.fillMaxSize()) {
            drawPath(
                shape.path(), Color.White.copy(alpha = 0.12f),
                style = Stroke(width = 12.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round,
                    join = androidx.compose.ui.graphics.StrokeJoin.Round),
            )
            // With warning the halo is 24dp at alpha 0.45, otherwise 19dp at 0.18; either way it
            // shows around the solid 15dp marker.
            val hazColor = Sys.orange
            // soft halo + solid hazard marker
            drawCircle(hazColor.copy(alpha = if (warning) 0.45f else 0.18f),
                (if (warning) 24 else 19).dp.toPx(), pinPt)
            drawCircle(hazColor, 15.dp.toPx(), pinPt)
            // rider puck with white ring
            drawCircle(accent, 9.dp.toPx(), ridPt)
            drawCircle(Color.White, 9.dp.toPx(), ridPt, style = Stroke(2.dp.toPx()))
        }
        // glyphs overlay
        // exclamation glyph on the hazard marker
        androidx.compose.foundation.layout.Box(
            Modifier
                .offset((pinPt.x / density - 7f).dp, (pinPt.y / density - 7f).dp)
                .size(14.dp),
            contentAlignment = Alignment.Center,
        ) { Ico("exclamationmark.triangle.fill", 13.dp, Color.Black) }
        // Rocks Ahead tag
        if (warning) {
            // The full-width box centres the tag horizontally 4dp below the top, whatever the
            // hazard's position.
            androidx.compose.foundation.layout.Box(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                TagLabel(
                    "speaker.wave.2.fill", "ROCKS AHEAD", 11f, Color.Black, 1.2f,
                    Modifier.background(Sys.orange, CircleShape).padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
    }
}
