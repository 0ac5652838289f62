/*
 * Draws the test mode row heading: an indigo test-tube icon tile beside size-16 normal-weight
 * text.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val TestToolsLambda1: @Composable RowScope.() -> Unit = {
    IconTile("testtube.2", Sys.indigo)
    BodyText("Test mode", 16f, FontWeight.Normal)
}
