/*
 * Lists the stored lean and wheelie records as value rows, each showing "--" until its record is
 * above zero, and ends with a reset button. The button only sets confirmReset to true, so any
 * confirmation and clearing is left to whoever observes that state.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quaterel.core.LeanRecords
import com.quaterel.core.Units

@Composable
internal fun ColumnScope.RecordSettings(rec: LeanRecords, confirmReset: MutableState<Boolean>) {
    SettingValue("Lean left", "arrow.left", Sys.orange,
        if (rec.maxLeft > 0) deg(rec.maxLeft) else "--")
    SDivider()
    SettingValue("Lean right", "arrow.right", Sys.orange,
        if (rec.maxRight > 0) deg(rec.maxRight) else "--")
    SDivider()
    SettingValue("Total wheelies", "number", Sys.green, "${rec.wheelies}")
    SDivider()
    // The distance text comes from Units.dist, and the two spaces before the bracket are part of
    // the label.
    SettingValue(
        "Longest wheelie", "timer", Sys.green,
        if (rec.longestWheelie > 0)
            "%.1f s  (about %s)".format(rec.longestWheelie, Units.dist(rec.longestWheelieM)) else "--")
    SDivider()
    SettingValue("Highest wheelie angle", "angle", Sys.green,
        if (rec.bestWheelieDeg > 0) deg(rec.bestWheelieDeg) else "--")
    SDivider()
    SettingButton("Reset records", null, "trash.fill", Sys.red, true) {
        confirmReset.value = true
    }
}
