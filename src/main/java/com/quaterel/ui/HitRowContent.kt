/*
 * Renders one hard-hit entry inside a row: a fixed-width pill with the uppercased label on the
 * hit's color, then a column with a g-force and speed headline above a dimmed line of date and
 * optional tags.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.core.HardHit
import com.quaterel.core.Units
import java.text.SimpleDateFormat
import java.util.Date

@Composable
fun RowScope.HitRowContent(hit: HardHit, format: SimpleDateFormat) {
    // The fixed 84 dp width keeps the headline column aligned across rows whatever the label
    // length.
    Box(Modifier.width(84.dp), contentAlignment = Alignment.TopStart) {
        Text(
            hit.label.uppercase(),
            modifier = Modifier.background(hit.color, CircleShape).padding(horizontal = 7.dp, vertical = 4.dp),
            color = Color.Black,
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
    // weight(1f) is only available in RowScope, so the column takes all width left after the pill.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // One decimal place, so 3.46 prints as "3.5 g at " followed by the Units.speed text.
        BodyText("%.1f g at %s".format(hit.g, Units.speed(hit.kmh)), size = 15f, weight = FontWeight.Bold)
        // dateMs is read as epoch milliseconds, and the caller's format decides pattern and time
        // zone.
        val date = format.format(Date(hit.dateMs))
        // Each present extra is appended after a " · " separator, giving e.g. "date · landing ·
        // late in ride"; a null track or false flag adds nothing.
        val meta = buildString {
            append(date)
            hit.track?.let { append(" \u00b7 ").append(it) }
            if (hit.nearJump) append(" \u00b7 landing")
            if (hit.late) append(" \u00b7 late in ride")
        }
        Text(meta, color = Pal.dim, fontSize = 12.sp)
    }
}
