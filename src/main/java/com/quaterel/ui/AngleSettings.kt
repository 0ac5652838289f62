/*
 * Shows the current ride's lean and wheelie figures from an AttitudeTracker as four value rows
 * with dividers between them.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.AttitudeTracker

@Composable
internal fun ColumnScope.AngleSettings(att: AttitudeTracker) {
    SettingValue("Max lean left", "arrow.left", Sys.cyan, deg(att.maxLeft))
    SDivider()
    SettingValue("Max lean right", "arrow.right", Sys.cyan, deg(att.maxRight))
    SDivider()
    SettingValue("Wheelies", "arrow.up.forward", Sys.green, "${att.wheelies.size}")
    SDivider()
    // A duration of zero or below shows "--"; otherwise it gets one decimal, so 2.46 reads "2.5
    // s".
    SettingValue(
        "Longest wheelie", "timer", Sys.green,
        if (att.longestWheelieThisRide > 0)
            "%.1f s".format(att.longestWheelieThisRide) else "--")
}
