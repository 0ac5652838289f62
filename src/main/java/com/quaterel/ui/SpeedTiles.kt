/*
 * Offers speed factors of 1, 2 and 5 as tiles. The chosen string is written back into the shared
 * factor state.
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun SpeedTiles(
  factor: MutableState<String>
) {
  // Each triple holds a factor string, its label and its icon name.
  var options = listOf<Triple<String, String, String>>(Triple("1", "Normal", "play.fill"), Triple("2", "2x faster", "forward.fill"), Triple("5", "5x faster", "forward.end.fill"))
  var s = factor.value
  val onSelected = remember(  ) {
  { selected: String ->
    factor.value = selected
  }
  }
  SettingTiles(options, s, onSelected)
}
