package com.quaterel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.core.AttitudeTracker

import kotlin.math.abs

@Composable
internal fun RowScope.BikeLeanRow(att: AttitudeTracker, angle: Double) {
    // The drawing follows att.lean while the big number shows the angle argument, so the two can
    // differ.
    BikeFromBehind(att.lean, Pal.accent, Modifier.size(110.dp, 90.dp))
    // The weighted spacer takes the free width and pushes the numbers to the right edge.
    Box(Modifier.weight(1f))
    Column(horizontalAlignment = Alignment.End) {
        NumText(deg(angle), 48f, FontWeight.ExtraBold)
        // Zero pitch reads as "up"; abs keeps the sign out of the number because the word carries
        // it.
        BodyText(
            "nose ${if (att.pitch >= 0) "up" else "down"} ${deg(abs(att.pitch))}",
            13f, FontWeight.Normal, Pal.dim)
    }
}
