package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.ProfileStore
import com.quaterel.core.Cfg
import com.quaterel.core.RiderStats
import com.quaterel.core.levelTitle

/** Header row of the settings screen: level ring with avatar or initials, rider name, level line
 *  and version, plus a profile shortcut. Tapping the row opens tab 5. */
@Composable
private fun HeaderCard(onSettings: () -> Unit) {
    val level = RiderStats.level
    // The lower bound keeps a short rounded arc visible at zero progress: 0 becomes 0.02, a 7.2°
    // sweep. Values above 1 draw a full ring.
    val progress = RiderStats.levelProgress.toFloat().coerceIn(0.02f, 1f)
    // Pieces split by repeated spaces are dropped, so "ann  marie lee" gives "AM"; a blank name
    // falls back to "DL".
    val initials = Cfg.riderName.trim().split(" ").filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1) }.uppercase().ifEmpty { "DL" }
    val accent = Pal.accent
    val me = ProfileStore.me
    Row(
        Modifier
            .fillMaxWidth()
            .cardSurface()
            .clickable { Nav.goTab(5) }
            .padding(16.dp * Look.padFactor()),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Accented progress ring around the level badge
        Box(Modifier.size(62.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(62.dp)) {
                val stroke = 4.dp.toPx()
                // The arc is inset by half the stroke so the stroke stays inside the canvas: on
                // 62dp with a 4dp stroke, the arc box is 58dp at offset 2dp.
                val inset = stroke / 2
                val arcSize = Size(size.width - stroke, size.height - stroke)
                drawArc(accent.copy(alpha = 0.18f), 0f, 360f, false,
                    topLeft = Offset(inset, inset), size = arcSize, style = Stroke(stroke))
                // Starting at -90° puts the arc's start at the top, sweeping clockwise.
                drawArc(accent, -90f, 360f * progress, false,
                    topLeft = Offset(inset, inset), size = arcSize,
                    style = Stroke(stroke, cap = StrokeCap.Round))
            }
            // The rider's uploaded photo when set, else the initials badge
            if (me != null && me.hasAvatar) {
                RiderAvatar(me.handle, me.name, me.color, venue = true, diameter = 50.dp,
                    version = ProfileStore.avatarVersion)
            } else {
                NumText(initials, 22f, FontWeight.ExtraBold)
            }
        }
        // Weight takes the leftover width, keeping the shortcut column at the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            BodyText(Cfg.riderName.trim().ifEmpty { "QuateRel rider" }, 21f, FontWeight.ExtraBold,
                maxLines = 1)
            BodyText("Level $level  ·  ${levelTitle(level)}" +
                (if (Cfg.riderBike.isNotEmpty()) "  ·  ${Cfg.riderBike}" else ""),
                13f, FontWeight.SemiBold, Pal.accent, maxLines = 1)
            // This inner clickable takes taps on the version text, so they call onSettings instead
            // of opening tab 5.
            BodyText("Version beta 9.8", 12f, FontWeight.Medium, Pal.dim,
                Modifier.clickable { onSettings() })
        }
        // Profile shortcut label; "Make profile" when none exists yet.
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Ico(if (me != null) "person.crop.circle" else "person.crop.circle.badge.plus",
                22.dp, Pal.accent)
            BodyText(if (me != null) "Profile" else "Make profile", 10f, FontWeight.Bold,
                Pal.accent)
        }
    }
}
