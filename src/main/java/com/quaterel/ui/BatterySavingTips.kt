/*
 * Lists fixed battery-saving advice as icon rows with dividers between them. It reads and changes
 * no settings.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.BatterySavingTips() {
    SInfoRow("battery.100.bolt", "Start a ride with at least 70%, or put the phone on a USB charger on the bike.")
    // Dividers sit only between rows, with none after the last.
    SDivider()
    SInfoRow("sun.max.fill", "Lower the phone brightness in the quick settings. It beats every other setting here.")
    SDivider()
    SInfoRow("airplane", "No group or weather needed? Airplane mode with GPS on saves a lot.")
    SDivider()
    SInfoRow("flame.fill", "A hot phone in the sun drains faster and dims itself. Shade or airflow helps.")
}
