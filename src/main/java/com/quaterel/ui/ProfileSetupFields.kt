/*
 * Lays out the profile setup form inside the caller's column as labeled fields separated by
 * SDivider. Each field reads from and writes back to its own MutableState, so the caller holds
 * every value and sees each edit. Bio gets a multi-line field with a length counter under it.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ProfileSetupFields(
    name: MutableState<String>,
    bike: MutableState<String>,
    number: MutableState<String>,
    location: MutableState<String>,
    bio: MutableState<String>,
) {
    // Each lambda replaces the whole state value with the field's new text, which recomposes this
    // form showing the update.
    ProfileField("Name", "How riders know you", name.value) { name.value = it }
    SDivider()
    ProfileField("Bike", "e.g. KTM 250 SX-F", bike.value) { bike.value = it }
    SDivider()
    // Race numbers are capped at four characters
    ProfileField(
        "Race number",
        "e.g. 77",
        number.value,
        KeyboardType.Number,
    ) { number.value = it.take(4) }
    SDivider()
    ProfileField(
        "Where you ride",
        "e.g. Gippsland",
        location.value,
    ) { location.value = it }
    SDivider()
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        BodyText("Bio", size = 15f, weight = FontWeight.SemiBold)
        // The 160 limit is only displayed, not enforced: onValueChange stores any length, so a
        // 200-character bio is kept and the counter reads 200/160 in Pal.bad.
        PlainField(
            value = bio.value,
            onValueChange = { bio.value = it },
            placeholder = "A line about your riding",
            modifier = Modifier.fillMaxWidth(),
            singleLine = false,
        )
        // Character counter turns red past 160 characters
        BodyText(
            "${bio.value.length}/160",
            size = 11f,
            weight = FontWeight.Normal,
            color = if (bio.value.length > 160) Pal.bad else Pal.dim,
        )
    }
}
