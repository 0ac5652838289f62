/*
 * Holds twelve composable lambdas as fields of one object, so each is created once when the object
 * initializes and the same instance is returned on every read. Every body is empty, so invoking
 * any of them emits nothing.
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope

internal object ComposableSingletonsSettingsHomeKt {
  /**
   * This one takes no receiver, unlike the other eleven, which need a ColumnScope and so can only
   * be invoked inside a Column-like layout.
   */
  internal val lambda1: @Composable () -> Unit = {
  }

  internal val lambda2: @Composable ColumnScope.() -> Unit = {
  }

  internal val lambda3: @Composable ColumnScope.() -> Unit = {
  }

  internal val lambda4: @Composable ColumnScope.() -> Unit = {
  }

  internal val lambda5: @Composable ColumnScope.() -> Unit = {
  }

  internal val lambda6: @Composable ColumnScope.() -> Unit = {
  }

  internal val lambda7: @Composable ColumnScope.() -> Unit = {
  }

  internal val lambda8: @Composable ColumnScope.() -> Unit = {
  }

  internal val lambda9: @Composable ColumnScope.() -> Unit = {
  }

  internal val lambda10: @Composable ColumnScope.() -> Unit = {
  }

  internal val lambda11: @Composable ColumnScope.() -> Unit = {
  }

  internal val lambda12: @Composable ColumnScope.() -> Unit = {
  }
}
