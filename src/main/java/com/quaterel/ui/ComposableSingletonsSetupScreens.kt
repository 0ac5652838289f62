/*
 * Holds one shared ColumnScope composable, created once, that passes the deleted-session message
 * to Note.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSetupScreensKt {
  internal val lambda1: @Composable ColumnScope.() -> Unit = {
    Note("This session was deleted.")
  }
}
