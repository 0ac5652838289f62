/*
 * Shows the tracker's current calibration message as small accent-coloured body text inside a row.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.quaterel.core.AttitudeTracker

class LeanCalibrationMessage(private val att: AttitudeTracker) {
  @Composable
  operator fun RowScope.invoke() {
    BodyText(att.message, 13f, FontWeight.Normal, Pal.accent)
  }
}
