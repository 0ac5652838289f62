/*
 * Builds a two-row fuel summary inside a column. The top row shows the fuel rate and unit price,
 * the bottom row shows total volume and total spend, and a divider separates the rows. Every
 * figure is read from FuelStore and shown in the units chosen by Units.
 */
package com.quaterel.ui

import com.quaterel.app.AppCore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quaterel.core.fmtMoney
import com.quaterel.core.FuelStore
import com.quaterel.core.Units

/**
 * A missing rate or price shows "--", while the totals are always formatted. Price is converted by
 * dividing by Units.fuel(1.0), so if that returns 0.5, a cost of 2.0 per litre shows as 4.0 per
 * display unit. The rate keeps one decimal and the total volume keeps none.
 */
val garageFuelRows: @Composable ColumnScope.() -> Unit
    get() = { AppCore.rev; Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { HeroStat("FUEL USE", FuelStore.litresPerHour?.let { "%.1f/h".format(Units.fuel(it)) } ?: "--", Modifier.weight(1f), Pal.accent); HeroStat("PRICE / ${Units.fuelLabel().uppercase()}", FuelStore.costPerLitre?.let { fmtMoney(it / Units.fuel(1.0)) } ?: "--", Modifier.weight(1f), Color.White) }; SDivider(); Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { HeroStat("TOTAL FUEL", "%.0f %s".format(Units.fuel(FuelStore.totalLitres), Units.fuelLabel()), Modifier.weight(1f), Color.White); HeroStat("TOTAL SPENT", fmtMoney(FuelStore.totalCost), Modifier.weight(1f), Color.White) } }
