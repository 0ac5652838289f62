package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.RiderGroup

/** Row content confirming a sent ping: a check mark and the group's ping-sent text. */
class RiderPingCheck(private val group: RiderGroup) {

    @Composable
    fun RowScope.Content() {
        Ico("checkmark.circle.fill", 15.dp, Pal.accent)
        // weight(1f) gives the text all the row width left after the 15 dp icon.
        BodyText(
            group.pingSentText,
            size = 13f,
            weight = FontWeight.SemiBold,
            color = Pal.accent,
            modifier = Modifier.weight(1f),
        )
    }
}
