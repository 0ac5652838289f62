package com.quaterel.ui

import android.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Session
import com.quaterel.core.fmtLap

// Laps before warmUpCount are marked as warm-up laps.
private fun lapExplorerCardLabel(s: Session, warmUpCount: Int, idx: Int): String {
    // An index past the end gives a label with no time instead of throwing.
    val lap = s.laps.getOrNull(idx)
    var label = "Lap ${idx + 1}"
    if (lap != null) {
        label += "  ${fmtLap(lap.seconds)}"
    }
    return if (idx < warmUpCount) "$label  (warm-up)" else label
}

/**
 * Bands are tested from highest down, so the first match wins. The bounds are symmetric around
 * zero: 0.05 falls in the second band, -0.10 in the fourth, and anything from -0.04 up to just
 * under 0.04 is gray.
 */
private fun gainColor(g: Double): Int = when {
    g >= 0.15  -> Color.rgb(26, 242, 102)
    g >= 0.04  -> Color.rgb(140, 230, 128)
    g >= -0.04 -> Color.GRAY
    g >= -0.15 -> Color.rgb(255, 153, 102)
    else       -> Color.rgb(255, 64, 64)
}

@Composable
private fun Legend(color: ComposeColor, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.size(8.dp).background(color, CircleShape))
        BodyText(text, 11f, FontWeight.SemiBold, Pal.text, maxLines = 1)
    }
}
