/*
 * Draws a 16dp-tall pill whose width is a fraction of the enclosing box's maximum width, filled
 * with a horizontal two-colour gradient chosen by the low flag.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import kotlin.math.max

/** Fuel bar. frac 0..1 of the available width (at least 10dp); low → bad-to-orange gradient. */
private class FuelGaugeBar(private val frac: Double, private val low: Boolean) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val fill = if (low) listOf(Pal.bad, Sys.orange) else listOf(Pal.good, Pal.accent)
        // Width is maxWidth times frac, floored at 10dp: with maxWidth 300dp, frac 0.5 gives 150dp
        // and frac 0.02 gives 6dp, raised to 10dp.
        Box(
            Modifier
                .width(max(10f, scope.maxWidth.value * frac.toFloat()).dp)
                .height(16.dp)
                .clip(CircleShape)
                .background(Brush.horizontalGradient(fill))
        )
    }
}
