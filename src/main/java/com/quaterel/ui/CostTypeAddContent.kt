/*
 * Lays out the add row's text input and its Add button, both driven by one caller-owned
 * MutableState<String>. Typing writes into that state, and the button hands the same state to
 * addCostType, so the text submitted is exactly the text shown.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The "add a cost type" row's text field and confirm button. */
@Composable
internal fun RowScope.CostTypeAddContent(newNameState: MutableState<String>) {
    Box(Modifier.weight(1f)) {
        // Placeholder drawn underneath the empty field
        if (newNameState.value.isEmpty()) {
            BodyText("Tyres, chain, camping...", 17f, FontWeight.Normal, Pal.faint)
        }
        // This sits after the placeholder in the same Box, so it draws on top of it, and the
        // placeholder vanishes once the state holds any character, even a space.
        BasicTextField(
            value = newNameState.value,
            onValueChange = { newNameState.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Pal.text, fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            singleLine = true,
            cursorBrush = SolidColor(Pal.accent)
        )
    }
    // Trimming makes whitespace-only input count as empty: "  " gives canAdd false, so the label
    // greys out and taps are ignored, while " Chain" still enables it.
    val canAdd = newNameState.value.trim().isNotEmpty()
    // Padding comes last in the modifier chain, so the tinted circle and the tap area both include
    // the 16 by 8 dp inset around the label.
    BodyText(
        "Add",
        14f,
        FontWeight.Bold,
        if (canAdd) Pal.text else Pal.faint,
        modifier = Modifier
            .clip(CircleShape)
            .background(Pal.accent.copy(alpha = 0.25f), CircleShape)
            .clickable(enabled = canAdd) { addCostType(newNameState) }
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}
