/*
 * Shows how far a replay has got and offers a button to stop it. The filled bar's width follows
 * driver.replayProgress. The stop button calls driver.stopReplay().
 */
package com.quaterel.ui

import com.quaterel.app.AppCore
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quaterel.core.TestDriver
import kotlin.math.max

@Composable
fun ReplayControls(
  driver: TestDriver
) {
  // Read only to tie this composable to AppCore.rev, as the test mode page does, so it redraws
  // when that changes.
  AppCore.rev
  Box(Modifier.fillMaxWidth().padding(14f.dp).height(8f.dp).background(Color.White.copy(alpha = 0.1f), CircleShape), contentAlignment = Alignment.TopStart) {
    // The width never drops below 2%, so the bar stays visible at the start: progress 0.0 gives
    // 0.02 of the width, and 0.5 gives half.
    Box(Modifier.fillMaxWidth(fraction = max(0.02, driver.replayProgress).toFloat()).height(8f.dp).background(Pal.accent, CircleShape))
  }
  SDivider()
  // Keyed on driver, so a new driver gets a new stop action.
  val onStopReplay = remember( driver ) {
  {
    driver.stopReplay()
  }
  }
  SettingButton("Stop the replay", null, "stop.fill", Sys.red, true, onStopReplay)
}
