package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Reads the currently selected ride profile.
private fun currentProfile(state: androidx.compose.runtime.MutableState<RideProfile>): RideProfile {
    return state.value
}

// Reads the current text held by the strip.
private fun currentText(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// Click handler that makes the given profile the selected one.
private fun onProfileSelected(profile: RideProfile, state: androidx.compose.runtime.MutableState<RideProfile>) {
    setSelectedProfile(state, profile)
}

/**
 * Holds no state of its own: the caller owns the query, and the shown text changes only when the
 * caller feeds back what onChange reports.
 */
@Composable internal fun SearchField(query: String, onChange: (String) -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF767680).copy(0.24f), shape).padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Ico("magnifyingglass", 16.dp, Pal.dim)
        // Weight lets the field take all width left between the icon and the clear button.
        Box(Modifier.weight(1f)) {
            // Placeholder and field share one Box, so the hint sits under the field and disappears
            // once any text is typed.
            if (query.isEmpty()) Text("Search settings", color = Pal.dim, fontSize = 17.sp)
            BasicTextField(
                value = query, onValueChange = onChange,
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                singleLine = true, cursorBrush = SolidColor(Pal.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (query.isNotEmpty()) {
            // Clearing goes through onChange too, so the caller's state stays the single source of
            // the text.
            Box(Modifier.clip(RoundedCornerShape(10.dp)).clickable { onChange("") }.padding(2.dp)) {
                Ico("xmark.circle.fill", 16.dp, Pal.dim)
            }
        }
    }
}
