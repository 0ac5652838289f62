/*
 * Builds the lean-calibration settings block from the tracker's state: a status value, a calibrate
 * button that only raises the confirmCal flag, and, when calibrated, a button that clears
 * calibration directly without asking first.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quaterel.core.AttitudeTracker

class LeanCalibrationSection(
  private val att: AttitudeTracker,
  private val confirmCal: MutableState<Boolean>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    SettingValue(
      "Status", "scope", Sys.orange,
      if (att.calibrated) "Calibrated" else "Not calibrated",
      if (att.calibrated) Pal.good else Pal.dim,
    )
    SDivider()
    SettingButton(
      if (att.calibrated) "Calibrate again" else "Calibrate now",
      "Bike upright, phone in the mount", "level.fill", Sys.blue,
    ) { confirmCal.value = true }
    if (att.calibrated) {
      SDivider()
      SettingButton("Clear calibration", null, "xmark.circle.fill", Sys.red,
        destructive = true) { att.clearCalibration() }
    }
    // The message row is skipped entirely when the tracker's message is empty.
    if (att.message.isNotEmpty()) SRow { with(LeanCalibrationMessage(att)) { invoke() } }
  }
}
