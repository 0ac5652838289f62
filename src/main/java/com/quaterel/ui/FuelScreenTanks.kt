/*
 * Draws the tank settings: tank size, fuel use, range per tank, a derived economy line and the
 * low-fuel warning toggle. Each typed value is kept as text in the caller's state. It is then
 * converted from display units into litres or km and stored in Cfg. After that, FuelWatch.refresh
 * and Bus.changed run in that order, so warnings and listeners see the new figures. Once FuelStore
 * has a logged burn rate, that rate replaces the hand-typed fuel-use field.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.FuelRange
import com.quaterel.core.FuelStore
import com.quaterel.core.FuelWatch
import com.quaterel.core.RangeUnits
import com.quaterel.core.Units
import kotlin.math.max

@Composable
internal fun ColumnScope.FuelScreenTanks(
    tankText: MutableState<String>,
    lphText: MutableState<String>,
    rangeText: MutableState<String>,
) {
    // Read here: the fields' states stay the same, so without it the toggle below is never redrawn.
    AppCore.rev
    // Fuel use is typed by hand until the log has worked it out for itself.
    SettingNumberField(
        "Tank size (${Units.fuelLabel()})", icon = "fuelpump.fill",
        tint = Sys.brown, value = tankText.value,
    ) { v ->
        tankText.value = v
        // Blank, unparsable or negative input stores 0; for example, "-5" gives max(0.0, -5.0) =
        // 0.
        Cfg.tankLitres = Units.litres(max(0.0, parseNum(v) ?: 0.0))
        FuelWatch.refresh()
        Bus.changed()
    }
    SDivider()
    FuelStore.litresPerHour?.let { burn ->
        SettingValue(
            "Fuel use (${Units.fuelLabel()} an hour)",
            icon = "gauge.with.dots.needle.33percent", tint = Sys.orange,
            value = String.format("%.1f", Units.fuel(burn)), valueColor = Pal.good,
            subtitle = "Your log has worked it out",
        )
    } ?: SettingNumberField(
        "Fuel use (${Units.fuelLabel()} an hour)", hint = "Used until your log can",
        icon = "gauge.with.dots.needle.33percent", tint = Sys.orange,
        value = lphText.value,
    ) { v ->
        lphText.value = v
        Cfg.fuelManualLph = Units.litres(max(0.0, parseNum(v) ?: 0.0))
        FuelWatch.refresh()
        Bus.changed()
    }
    SDivider()
    SettingNumberField(
        "Average range per tank (${RangeUnits.label})",
        hint = "How far a full tank usually takes you", icon = "road.lanes", tint = Sys.blue,
        value = rangeText.value,
    ) { v ->
        rangeText.value = v
        Cfg.fuelRangeKm = RangeUnits.km(max(0.0, parseNum(v) ?: 0.0))
        FuelWatch.refresh()
        Bus.changed()
    }
    // Range and tank size between them give fuel economy, shown per 100 of the range unit.
    val perKm = FuelRange.litresPerKm
    if (perKm != null) {
        // With mph the range unit is a mile, and 100 miles is 160.9344 km. For example, 0.08
        // litres per km gives 8.0 per 100 km, or about 12.9 per 100 miles, before Units.fuel is
        // applied.
        val per100 = Units.fuel(perKm * (if (Units.useMph) 160.9344 else 100.0))
        SDivider()
        SettingValue(
            "Works out to", icon = "equal.circle.fill", tint = Sys.teal,
            value = String.format("%.1f %s / 100 %s", per100, Units.fuelLabel(), RangeUnits.label),
            subtitle = "From your tank size and range",
        )
    } else if (Cfg.fuelRangeKm > 0.0 && Cfg.tankLitres <= 0.0) {
        // Without a tank size, a range alone can't give litres per km, so this hint shows only in
        // that case.
        SDivider()
        SInfoRow(
            "info.circle.fill", "Type in your tank size above too, so QuateRel can turn your range into litres.",
            Sys.orange,
        )
    }
    SDivider()
    SettingToggle(
        "Low fuel warning", "Says it out loud at 20% and nearly empty", icon = "exclamationmark.triangle.fill", tint = Sys.red,
        on = Cfg.fuelLowWarn,
    ) { on ->
        Cfg.fuelLowWarn = on
        // Turning the warning off also clears any current warning in FuelWatch; turning it on only
        // changes the setting.
        if (!on) FuelWatch.warning = null
    }
}
