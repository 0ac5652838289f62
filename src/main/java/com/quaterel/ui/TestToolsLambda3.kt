package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Draws the recorded rides row heading: a mint play icon tile beside size-16 normal-weight text.
 */
internal val TestToolsLambda3: @Composable RowScope.() -> Unit = {
    IconTile("play.circle.fill", Sys.mint)
    BodyText("Recorded rides", 16f, FontWeight.Normal)
}
