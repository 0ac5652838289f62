/*
 * Keeps the typed code in a MutableState owned by the caller, so the draft survives recomposition
 * and the caller can read or reset it; the pill writes to Cfg and then hands control to the
 * caller's apply callback.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.core.Cfg

// Group-code entry row: an editable single-line code field with a placeholder, and a
// "Use" pill that stores the trimmed code, turns the group on for a non-blank code and
// then applies the settings.
@Composable
fun RowScope.GroupCodeRow(codeDraftState: MutableState<String>, apply: () -> Unit) {
    // Reads and writes of codeDraft go through the caller's state, so each keystroke recomposes
    // everything that reads it.
    var codeDraft by codeDraftState
    // weight(1f) gives the field all the spare row width, which leaves the pill at its natural
    // size at the end.
    Box(Modifier.weight(1f)) {
        // The placeholder shows only for an exactly empty draft, so a draft of spaces hides it;
        // the Box draws the field on top of it.
        if (codeDraft.isEmpty()) {
            Text("Type or paste a code", color = Pal.faint, fontSize = 17.sp)
        }
        BasicTextField(
            value = codeDraft,
            onValueChange = { codeDraft = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
            singleLine = true,
            cursorBrush = SolidColor(Pal.accent)
        )
    }
    BodyText(
        "Use",
        14f,
        FontWeight.Bold,
        Color.White,
        Modifier
            .clip(CircleShape)
            .background(Pal.accent.copy(alpha = 0.25f))
            .clickable {
                // The stored code is trimmed, so " ab1 " is saved as "ab1".
                Cfg.groupCode = codeDraft.trim()
                // A blank draft still clears the stored code but leaves groupOn as it was, so this
                // click never turns the group off.
                if (codeDraft.isNotBlank()) {
                    Cfg.groupOn = true
                }
                // apply runs last so that it sees the updated Cfg values.
                apply()
            }
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}
