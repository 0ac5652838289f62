/*
 * Draws a horizontal row of circular color swatches, one per string in colors, spread evenly
 * across the width. The caller owns the selection through the shared color state: tapping a swatch
 * writes its string into it, and the swatch whose string equals the current value is drawn with a
 * 3dp white ring. hexColor turns each string into the fill.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ProfileColorRow(colors: List<String>, color: MutableState<String>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        for (s in colors) {
            // Clipping comes before background and border, so both stay inside the circle. The
            // match is exact string equality, so if colors holds the same string twice, both
            // swatches show the ring.
            Box(modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(hexColor(s))
                .border(
                    width = if (color.value == s) 3.dp else 0.dp,
                    color = Color.White,
                    shape = CircleShape,
                )
                .clickable { color.value = s }
            )
        }
    }
}
