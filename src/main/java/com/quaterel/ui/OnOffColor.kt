/*
 * Turns an on/off flag into a color: Pal.good when on, Pal.dim when off.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Color

internal object OnOffColor : (Boolean) -> Color {
    override fun invoke(on: Boolean): Color = if (on) Pal.good else Pal.dim
}
