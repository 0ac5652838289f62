/*
 * Draws a lean readout row with a bike silhouette tilted by the tracker's lean on the left and the
 * given angle plus nose pitch pushed to the right edge. The silhouette is drawn on a Canvas
 * rotated about its bottom centre.
 */
package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.core.AttitudeTracker

import kotlin.math.abs

@Composable
internal fun RowScope.BikeLeanRow(att: AttitudeTracker, angle: Double) {
    BikeFromBehind(att.lean, Pal.accent, Modifier.size(110.dp, 90.dp))
    // The weighted empty box takes all spare width, which pushes the column to the row's end.
    Box(Modifier.weight(1f))
    Column(horizontalAlignment = Alignment.End) {
        NumText(deg(angle), 48f, FontWeight.ExtraBold)
        // The sign of pitch picks the wording and its magnitude gives the number, so -4.0 reads
        // "nose down" followed by deg(4.0).
        BodyText(
            "nose ${if (att.pitch >= 0) "up" else "down"} ${deg(abs(att.pitch))}",
            13f, FontWeight.Normal, Pal.dim)
    }
}

// A bike seen from behind, tilted [lean] degrees (positive leans right) about the tyre's contact patch.
@Composable
internal fun BikeFromBehind(lean: Double, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height; val cx = w / 2
        drawLine(Pal.dim.copy(alpha = 0.4f), Offset(0f, h - 1f), Offset(w, h - 1f), 2f)
        // Positive degrees rotate clockwise, tipping the top rightward, and pivoting at the bottom
        // centre keeps the tyre base on the ground line.
        rotate(lean.toFloat(), Offset(cx, h)) {
            drawRoundRect(color, Offset(cx - w * 0.05f, h * 0.5f), Size(w * 0.1f, h * 0.5f), CornerRadius(w * 0.05f))
            drawLine(color, Offset(cx, h * 0.5f), Offset(cx, h * 0.15f), w * 0.07f, StrokeCap.Round)
            drawLine(color, Offset(cx - w * 0.28f, h * 0.25f), Offset(cx + w * 0.28f, h * 0.25f), w * 0.04f, StrokeCap.Round)
        }
    }
}
