/*
 * Shows "@", a username field bound two-way to handle, and a checkmark only while handleOk is
 * true; handleOk is read, never written.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.HandleRow(
    handle: MutableState<String>,
    handleOk: MutableState<Boolean>,
) {
    BodyText("@", 17f, FontWeight.Normal, Pal.dim)
    // Weight 1f gives the field the row width left after "@" and the icon.
    PlainField(handle.value,
        "username",
        Modifier.weight(1f),
        autocapitalization = KeyboardCapitalization.None,
    ) { handle.value = it }
    if (handleOk.value) {
        Ico("checkmark.circle.fill", 18.dp, Pal.good)
    }
}
