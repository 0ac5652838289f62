package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.AppCore
import com.quaterel.core.Bike
import com.quaterel.core.BikeStore
import com.quaterel.core.Session
import com.quaterel.core.Units

/** The bike rows: tick to ride it, editable name, colour, hours, distance and rides, and delete. */
@Composable
internal fun ColumnScope.BikeList(rides: List<Session>, locked: Boolean, onDelete: (Bike) -> Unit) {
    // Read here: Compose skips this call while its parameters are unchanged, and the bikes live outside Compose.
    AppCore.rev
    val activeId = BikeStore.activeId
    BikeStore.bikes.forEachIndexed { i, b ->
        if (i > 0) SDivider()
        val isActive = b.id == activeId
        var name by remember(b.id) { mutableStateOf(b.name) }
        SRow {
            // Switching is blocked while a ride runs. Only the active bike's mark is at full strength.
            Ico(if (isActive) "checkmark.circle.fill" else "circle", 22.dp, Color(b.color).copy(alpha = if (isActive) 1f else 0.35f),
                Modifier.clickable(enabled = !locked) { BikeStore.switchTo(b.id) })
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                BasicTextField(name, { name = it.take(30); BikeStore.rename(b.id, it) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    textStyle = TextStyle(color = Pal.text, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        fontFamily = Look.textFamily(Look.choice)),
                    cursorBrush = SolidColor(Pal.accent))
                BodyText("%.1f h  ·  %s  ·  %d rides".format(BikeStore.hours(b.id),
                    Units.longDist(BikeStore.km(b.id) * 1000.0), rides.count { BikeStore.ownerId(it) == b.id }),
                    13f, FontWeight.Normal, Pal.dim, maxLines = 1)
            }
            // Tapping the swatch moves to the next colour.
            MiniRound("paintpalette.fill", Color(b.color), true, word = "Colour") { BikeStore.setColor(b.id, (b.colorIndex + 1) % Bike.palette.size) }
            if (BikeStore.hasSeveral && !locked) TrashButton(30) { onDelete(b) }
        }
    }
}
