/*
 * Converts stored color values to Compose colors and provides the app theme, which wraps content
 * in a dark Material scheme built from Pal colors.
 */
package com.quaterel.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Takes a packed ARGB value, so the top byte is alpha.
 */
fun colorOf(argb: Long): Color = Color(argb)

/**
 * A null value, or text that is not hex after trimming and removing "#", falls back to Pal.accent.
 * Only the low 24 bits are kept and alpha is forced opaque, so "#ABCDEF" becomes 0xFFABCDEF and
 * any alpha digits in an 8-digit value are dropped.
 */
fun hexColor(hex: String?): Color {
    if (hex == null) return Pal.accent
    val digits = hex.trim().removePrefix("#")
    val value = digits.toLongOrNull(16) ?: return Pal.accent
    return Color((value and 0xFFFFFFL) or 0xFF000000L)
}

/**
 * Read-only alias that reads riderColorChoices again on each access.
 */
val riderColors: List<String>
    get() = riderColorChoices

@Composable
fun QuateRelTheme(content: @Composable () -> Unit) {
    // Only these roles are set; all other roles keep the darkColorScheme defaults.
    val scheme = darkColorScheme(
        primary = Pal.accent,
        onPrimary = Color.Black,
        secondary = Pal.accent2,
        background = Pal.bg,
        onBackground = Pal.text,
        surface = Pal.solid,
        onSurface = Pal.text,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
