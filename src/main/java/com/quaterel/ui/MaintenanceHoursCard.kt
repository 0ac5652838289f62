/*
 * Edits the total hours and distance in MaintenanceStore, keeping the raw text in caller-owned
 * state so unfinished input stays in the field. If parseNum returns null, only the text changes. A
 * parsed value is clamped at zero, stored, and then reported through Bus.changed().
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quaterel.core.Bus
import com.quaterel.core.MaintenanceStore
import com.quaterel.core.RangeUnits

/** Total riding hours and distance, entered by hand. */
internal class MaintenanceHoursCard(
    private val hoursText: MutableState<String>,
    private val kmText: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // A negative entry such as -3 is stored as 0.
        SettingNumberField("Total riding hours", null, "clock.fill", Sys.blue, hoursText.value, onChange = { s ->
            hoursText.value = s
            s.parseNum()?.let { v -> MaintenanceStore.totalHours = maxOf(0.0, v); Bus.changed() }
        })
        SDivider()
        // Distance is typed in the RangeUnits unit and converted with RangeUnits.km before it is
        // stored.
        SettingNumberField("Total distance (${RangeUnits.label})", null, "road.lanes", Sys.green, kmText.value, onChange = { s ->
            kmText.value = s
            s.parseNum()?.let { v -> MaintenanceStore.totalKm = RangeUnits.km(maxOf(0.0, v)); Bus.changed() }
        })
    }
}
