package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Wraps CostTypesContent to fit the same ColumnScope slot type as the other screen lambdas.
 */
internal val costTypesSheet: @Composable ColumnScope.() -> Unit = { CostTypesContent() }
