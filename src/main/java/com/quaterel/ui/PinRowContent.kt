/*
 * Draws one pin row: a coloured icon for the pin's kind, the kind name above the detail parts, and
 * a round trash button. Tapping the button removes the pin from HazardStore by its id and then
 * calls Bus.changed().
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Bus
import com.quaterel.core.HazardKind
import com.quaterel.core.HazardPin
import com.quaterel.core.HazardStore

@Composable
internal fun RowScope.PinRowContent(
    info: HazardKind.Info,
    pin: HazardPin,
    parts: List<String>,
) {
    IconTile(info.icon, kindColor(info))
    // Weight 1f gives the text all leftover width, which pushes the delete button to the end of
    // the row.
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        BodyText(info.name, 15f, FontWeight.Bold, Pal.text)
        // For example, parts ["loose gravel", "120 m away"] give "loose gravel  ·  120 m away",
        // and an empty list gives a blank line; longer text is cut off after two lines.
        BodyText(parts.joinToString("  ·  "), 13f, FontWeight.Normal, Pal.dim, maxLines = 2)
    }
    // Round delete button that removes this pin
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(Pal.bad.copy(alpha = 0.12f), CircleShape)
            .clickable {
                // The pin is removed before Bus.changed() is called.
                HazardStore.remove(pin.id)
                Bus.changed()
            },
        contentAlignment = Alignment.Center,
    ) {
        Ico("trash", 14.dp, Pal.bad)
    }
}
