/*
 * Holds one shared composable that calls Ico with chevron.left, 13 dp and Pal.dim.
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSettingsKitKt {
  internal val lambda1: @Composable () -> Unit = {
    Ico("chevron.left", 13.dp, Pal.dim)
  }
}
