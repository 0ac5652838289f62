/*
 * Wraps LapRing as a composable lambda that takes the lap value as a Float.
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable

internal object SpeedScreenLambda1 {
  val lambda1: @Composable (Float) -> Unit = { lap ->
    LapRing(lap)
  }
}
