package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AddFuelDateRow(
    dateMs: MutableState<Long>,
) {
    SettingLabel(
        "Date", null, "calendar",
        Sys.red,
    )
    // Shows dateMs as a day via fmtDateOnly. This row only draws; the tap that opens the picker belongs
    // to the row wrapping it in AddFuelNoteSection.
    BodyText(
        fmtDateOnly(dateMs.value),
        17.0f,
        FontWeight.Normal,
        Pal.accent,
        Modifier
            .background(
                Color.White.copy(alpha = 0.10f),
                RoundedCornerShape(8.dp),
            ).padding(horizontal = 10.dp, vertical = 5.dp),
    )
}
