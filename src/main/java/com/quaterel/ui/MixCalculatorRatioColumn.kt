/*
 * Lets the user pick the mix ratio in one of two ways: tap a preset chip or type a value into the
 * "Other ratio" field. Both ways go through setRatio, so ratioState and MixPrefs.ratio change
 * together. customTextState holds the raw typed text and is cleared whenever a chip is chosen.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MixCalculatorRatioColumn(
    val ratios: List<Double>,
    val ratioState: MutableState<Double>,
    val customTextState: MutableState<String>
) {
    @Composable
    fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each preset gets one equally weighted chip. The label truncates the ratio to an
            // integer, so 50.0 shows as "50:1". A chip is highlighted only while ratioState.value
            // equals its ratio exactly, and this also happens when a typed value matches it.
            for (r in ratios) {
                MixChip(
                    "${r.toInt()}:1",
                    ratioState.value == r,
                    Modifier.weight(1f),
                    {
                        setRatio(ratioState, r)
                        // Clearing the typed text brings back the placeholder, so the field no
                        // longer shows an old custom ratio after a chip is chosen.
                        customTextState.value = ""
                    }
                )
            }
        }

        SDivider()

        SRow {
            SettingLabel(
                "Other ratio",
                null,
                "slider.horizontal.3",
                Sys.orange
            )
            Box(modifier = Modifier.width(80.dp)) {
                // The placeholder sits in the same Box as the text field, so the two overlap
                // instead of stacking. The placeholder is drawn only while no text has been typed.
                if (customTextState.value.isEmpty()) {
                    BodyText(
                        "e.g. 45",
                        17f,
                        FontWeight.Normal,
                        Pal.faint,
                        Modifier.fillMaxWidth(),
                        TextAlign.End,
                    )
                }
                BasicTextField(
                    value = customTextState.value,
                    onValueChange = { raw ->
                        // Keep only digits and decimal separators; accept ratios from 10:1 to 100:1
                        val filtered = raw.filter { it.isDigit() || it == '.' || it == ',' }
                        customTextState.value = filtered
                        val value = customTextState.value.replace(',', '.').toDoubleOrNull()
                        if (value != null && value >= 10 && value <= 100) {
                            setRatio(ratioState, value)
                        }
                    },
                    textStyle = TextStyle(color = Pal.text, fontSize = 17.sp, textAlign = TextAlign.End),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    cursorBrush = SolidColor(Pal.accent),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            BodyText(":1", 17f, FontWeight.Normal, Pal.dim)
        }
    }
}

/**
 * Updates both the state that drives recomposition and MixPrefs.ratio in one step. The chips and
 * the text field both call this function, so neither path can update only one of the two.
 */
internal fun setRatio(ratio: MutableState<Double>, v: Double) { ratio.value = v; MixPrefs.ratio = v }
