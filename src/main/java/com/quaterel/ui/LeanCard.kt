/*
 * Places the lean silhouette and angle readout row inside an SRow within a column.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.AttitudeTracker

@Composable
internal fun ColumnScope.LeanCard(att: AttitudeTracker, angle: Double) {
    SRow { BikeLeanRow(att, angle) }
}
