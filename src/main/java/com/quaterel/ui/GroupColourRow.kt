/*
 * Shows a settings label titled Colour with a pink palette icon.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val groupColourRow: @Composable RowScope.() -> Unit
    get() = { SettingLabel("Colour", null, "paintpalette.fill", Sys.pink) }
