package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Bus
import com.quaterel.core.Cfg

@Composable
private fun Hint(icon: String, text: String, color: Color = Pal.dim) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Ico(icon, 14.dp, color, Modifier.padding(top = 2.dp))
        BodyText(text, 13f, FontWeight.SemiBold, color)
    }
}

@Composable
fun SegPicker(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    Box(Modifier.fillMaxWidth().padding(14.dp, 11.dp)) {
        Segmented(options, selected, { onPick(it) })
    }
}

// Adds or removes a speed widget in the saved settings.
private fun setWidget(w: SpeedWidget, ride: Boolean, on: Boolean) {
    val cur = SpeedWidget.parse(if (ride) Cfg.speedWidgetsRide else Cfg.speedWidgets).toMutableList()
    // Removing every copy first keeps each widget listed at most once, and turning one on again
    // moves it to the end of the list.
    cur.removeAll { it == w }
    if (on) cur.add(w)
    // Writes back to the same list it read, so the ride and normal widget settings never mix.
    if (ride) Cfg.speedWidgetsRide = SpeedWidget.encode(cur) else Cfg.speedWidgets = SpeedWidget.encode(cur)
    // Signals only after the new list is stored.
    Bus.changed()
}
