/*
 * Holds the composable column body shown in place of a session's details once that session is
 * deleted: a dimmed message of size 17, centred and placed 200dp below the top.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

object ComposableSingletonsSessionDetailScreen {
    /**
     * fillMaxWidth gives TextAlign.Center the full row width to centre the text in.
     */
    internal val lambda1: @Composable ColumnScope.() -> Unit = {
        BodyText(
            "This session was deleted.",
            size = 17f,
            weight = FontWeight.Normal,
            color = Pal.dim,
            modifier = Modifier.fillMaxWidth().padding(top = 200.dp),
            align = TextAlign.Center,
        )
    }
}
