package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Shows a column note saying the replay is gone.
 */
internal val TestToolsLambda2: @Composable ColumnScope.() -> Unit = {
    Note("This replay is gone.")
}
