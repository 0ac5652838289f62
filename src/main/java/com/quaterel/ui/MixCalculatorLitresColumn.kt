/*
 * Renders one row per can, showing the can's fuel amount and the oil in millilitres for the shared
 * ratio. Because ratioState.value is read during composition, the rows recompute whenever the
 * ratio changes.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.quaterel.core.Units

class MixCalculatorLitresColumn(
    val usesGallons: Boolean,
    val cans: List<Double>,
    val ratioState: MutableState<Double>
) {
    @Composable
    fun ColumnScope.invoke() {
        // When usesGallons is set, each can value goes through Units.litres before it is shown or
        // used in the oil sum.
        val displayCans = if (usesGallons) cans.map { Units.litres(it) } else cans
        displayCans.forEachIndexed { index, canLitres ->
            if (index > 0) {
                // Dividers go only between rows, so there is none above the first can.
                SDivider()
            }
            SRow {
                BodyText(
                    "${fmtNum(Units.fuel(canLitres))} ${Units.fuelLabel()}",
                    17f,
                    modifier = Modifier.weight(1f)
                )
                // The oil amount is litres times 1000 divided by the ratio, rounded to the nearest
                // whole number. For example, 5 L at 50:1 gives 5000 / 50 = 100 ml.
                val ml = Math.round(canLitres * 1000 / ratioState.value)
                NumText(
                    "$ml ml",
                    17f,
                    FontWeight.SemiBold,
                    Pal.accent
                )
            }
        }
    }
}
