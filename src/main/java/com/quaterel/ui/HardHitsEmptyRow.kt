/*
 * Shows an empty-state row with a waveform icon, prompting a ride with a g-force trace.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

val hardHitsEmptyRow: @Composable ColumnScope.() -> Unit
    get() = { SEmptyRow("waveform.path.ecg", "No rides with a g-force trace yet. Go for a ride and come back.") }
