/*
 * Draws the add-fuel dialog's amount, cost, full-tank and add-to-Costs inputs. Every edit is
 * written straight back into the MutableState the caller passed in, so the dialog's save reads the
 * latest values.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaterel.core.Units

@Composable
internal fun ColumnScope.AddFuelDialogFields(
    amountText: MutableState<String>,
    costText: MutableState<String>,
    full: MutableState<Boolean>,
    alsoCost: MutableState<Boolean>,
) {
    SettingField("Fuel added", "fuelpump.fill",
        Sys.orange, Units.fuelLabel(), amountText.value) { amountText.value = it }
    SDivider()
    SettingField("Cost", "dollarsign.circle.fill", Sys.green,
        hint = "Optional", value = costText.value) { costText.value = it }
    SDivider()
    SettingToggle("Filled the tank right up", icon = "checkmark.circle.fill",
        tint = Sys.blue, on = full.value) { full.value = it }
    // Costs only earn their own line when there's a figure to put on it.
    if (parseNum(costText.value) != null) {
        SDivider()
        // If the cost is cleared later, this toggle disappears, but alsoCost keeps whatever value
        // it last had.
        SettingToggle("Also add it to Costs", icon = "tag.fill",
            tint = Sys.teal, on = alsoCost.value) { alsoCost.value = it }
    }
}
