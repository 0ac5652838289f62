package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quaterel.core.Fx

// Draws the header card's progress ring: a faint full track plus an arc sized by progress.
private fun DrawScope.drawHeaderRing(r: Color, p: Float) {
    val sw = 5.dp.toPx()
    // The stroke is centered on the arc's path, so insetting by half the stroke width keeps it
    // inside the canvas. For example, with a 100px canvas and a 10px stroke, the arc starts at 5px
    // and the stroke's outer edge touches 0.
    val off = Offset(sw / 2f, sw / 2f)
    // The oval shrinks by one full stroke width, half from each side.
    val s = Size(size.width - sw, size.height - sw)
    // faint track
    drawArc(
        Color.White.copy(alpha = 0.10f),
        startAngle = 0f, sweepAngle = 360f, useCenter = false,
        topLeft = off, size = s, style = Stroke(width = sw)
    )
    // filled arc in the ring's color, starting at 12 o'clock
    drawArc(
        r,
        startAngle = -90f, sweepAngle = 360f * p, useCenter = false,
        topLeft = off, size = s, style = Stroke(width = sw, cap = StrokeCap.Round)
    )
}

@Composable
private fun QuickTile(label: String, icon: String, sel: Boolean, mod: Modifier, onClick: () -> Unit) {
    // Clipping before the background and clickable keeps both the fill and the touch ripple inside
    // the rounded shape.
    val sh = Look.shape(16f)
    // Black content sits on the accent fill when selected, and white sits on the faint translucent
    // fill otherwise.
    val fg = if (sel) Color.Black else Color.White
    Column(
        modifier = mod
            .heightIn(min = 72.dp)
            .clip(sh)
            .background(
                if (sel) Brush.verticalGradient(
                    listOf(Pal.accent, Pal.accent.copy(alpha = 0.82f))
                )
                else SolidColor(Color.White.copy(alpha = 0.07f)),
                sh
            )
            .border(1.dp, Color.White.copy(alpha = if (sel) 0f else 0.08f), sh)
            .clickable { Fx.haptic("light"); onClick() }
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A fixed 22dp slot around the 20dp icon keeps label positions aligned across tiles.
        Box(Modifier.height(22.dp), contentAlignment = Alignment.Center) {
            Ico(icon, 20.dp, fg)
        }
        BodyText(
            label, 10.5f, FontWeight.Bold, fg,
            textAlign = TextAlign.Center, maxLines = 2
        )
    }
}
