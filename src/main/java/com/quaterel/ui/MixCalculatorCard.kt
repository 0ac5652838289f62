/*
 * Shows a fuel-amount editor: a stepper that moves the shown amount by one step either way, and a
 * row of preset can chips that each set the amount directly. Every change goes through setFuel,
 * which clamps the displayed value and passes it through Units.litres into the shared
 * MutableState. It then stores that value in MixPrefs and fires a light haptic. fuelShown is a
 * constructor value, not read from fuelLitres, so the display only follows a change when the
 * caller builds the card again with the new shown amount.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quaterel.core.Fx
import com.quaterel.core.Units

import kotlin.math.abs

class MixCalculatorCard(
    private val step: Double,
    private val usesGallons: Boolean,
    private val fuelShown: Double,
    private val fuelLitres: MutableState<Double>,
    private val cans: List<Double>
) {

    @Composable
    fun ColumnScope.Content() {
        // Fuel amount with minus and plus buttons.
        SRow {
            RoundIcon("−") { setFuel(step, usesGallons, fuelLitres, fuelShown - step) }
            NumText("${fmtNum(fuelShown)} ${Units.fuelLabel()}", 30f, FontWeight.Bold,
                    modifier = Modifier.weight(1f), align = TextAlign.Center)
            RoundIcon("+") { setFuel(step, usesGallons, fuelLitres, fuelShown + step) }
        }
        SDivider()
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (c in cans) {
                val lbl = "${fmtNum(c)} ${if (usesGallons) "gal" else "L"}"
                // A chip counts as selected when the shown amount is within 0.01 of its size,
                // which absorbs small unit-conversion drift; for example, 4.999 still marks a 5.0
                // chip.
                val sel = abs(fuelShown - c) < 0.01
                MixChip(lbl, sel, modifier = Modifier.weight(1f)) {
                    setFuel(step, usesGallons, fuelLitres, c)
                }
            }
        }
    }
}

/** Sets the fuel from a displayed amount, kept between one step and 15 gal or 60 L, and saves it. */
internal fun setFuel(step: Double, usesGallons: Boolean, fuelLitres: MutableState<Double>, shown: Double) {
    // The clamp runs in displayed units before conversion, so the amount never drops below one
    // step. For example, with step 0.5, pressing minus at 0.5 stays at 0.5.
    fuelLitres.value = Units.litres(shown.coerceIn(step, if (usesGallons) 15.0 else 60.0))
    MixPrefs.fuelLitres = fuelLitres.value
    Fx.haptic("light")
}
