package com.quaterel.ui

import androidx.compose.runtime.MutableState
import com.quaterel.core.CostItem
import com.quaterel.core.CostStore
import com.quaterel.core.FuelFill
import com.quaterel.core.FuelStore
import com.quaterel.core.MaintenanceStore
import com.quaterel.core.Units
import java.util.UUID

// Click handler from the garage screens; holds its captured values until it runs.
class GarageScreensCallback(
    val litres: Double,
    val onDismiss: () -> Unit,
    val cost: MutableState<*>,
    val full: MutableState<*>,
    val note: MutableState<*>,
    val date: MutableState<*>,
    val alsoCost: MutableState<*>,
) : () -> Unit {
    /**
     * The state holders themselves are passed on, not their values, so the handler sees any
     * changes made after construction.
     */
    override fun invoke() {
        runGarageScreensCallback(litres, onDismiss, cost, full, note, date, alsoCost)
    }
}

/** Save of AddFuelDialog: [litres] as typed (display unit), then cost, full, note, date and "also add it to Costs". */
internal fun runGarageScreensCallback(
    litres: Double, onDismiss: () -> Unit, cost: MutableState<*>, full: MutableState<*>,
    note: MutableState<*>, date: MutableState<*>, alsoCost: MutableState<*>,
) {
    if (litres > 0) {
        // Flushed first so the fill is stamped with the up-to-date hour total that fuel use is
        // worked out from.
        MaintenanceStore.flush()
        // Cost is optional, and blank text leaves it null. The fill is also logged as a cost only
        // when that box is ticked and the amount is above zero.
        val dollars = parseNum(cost.value as String)
        val ms = date.value as Long
        val text = note.value as String
        FuelStore.add(FuelFill(litres = Units.litres(litres), cost = dollars,
            hours = MaintenanceStore.totalHours, full = full.value as Boolean, note = text, dateMs = ms))
        // Optionally log the fill as a fuel cost too.
        if (dollars != null && alsoCost.value as Boolean && dollars > 0) CostStore.add(CostItem(UUID.randomUUID().toString(), ms, "Fuel", dollars, text))
        onDismiss()
    }
}
