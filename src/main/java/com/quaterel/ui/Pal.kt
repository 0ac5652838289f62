package com.quaterel.ui

import androidx.compose.ui.graphics.Color

/// Look-aware color palette — screens use these instead of hardcoded colors.
/// Background, card and accent colors follow the current Look; the status
/// colors are fixed.
object Pal {
    /// Flat fallback: the Look's bottom background color.
    val bg: Color get() = Look.bgBottom
    /**
     * These getters re-read Look on every access, so a Look change shows on the next read.
     */
    val bgTop: Color get() = Look.bgTop

    /// Card tint for the current Look (see `Look.cardFill`).
    val card: Color get() = Look.cardFill(Look.choice)
    /**
     * Translucent white, so the visible shade depends on what it is drawn over.
     */
    val card2: Color get() = Color.White.copy(alpha = 0.10f)
    val line: Color get() = Color.White.copy(alpha = 0.1f)
    /// Primary text.
    val text: Color get() = Color.White
    val dim: Color get() = Color.White.copy(alpha = 0.58f)
    /// Hint/empty-state text.
    val faint: Color get() = Color.White.copy(alpha = 0.32f)
    val accent: Color get() = Look.accent
    /// Companion for accent gradients.
    val accent2: Color get() = Look.accent2
    // Fixed status colors.
    val good: Color = Color(0.25f, 0.85f, 0.5f)
    val bad: Color = Color(1f, 0.36f, 0.36f)
    val warn: Color = Color(1f, 0.62f, 0.12f)
    val yellow: Color = Color(1f, 0.84f, 0.15f)
    val blue: Color = Color(0.25f, 0.55f, 1f)
    val purple: Color = Color(0.66f, 0.47f, 1f)
    val teal: Color = Color(0.20f, 0.78f, 0.70f)
    val pink: Color = Color(1f, 0.3f, 0.62f)
    /// Opaque surface: the top background color lifted slightly toward white.
    val solid: Color get() = blend(Look.bgTop, Color.White, 0.09f)
    // Other names screens use for the colors above.
    val mute: Color get() = dim
    val tX2: Color get() = dim
    val textHi: Color get() = text
    val hairline: Color get() = line
    val grid: Color get() = line
    val border: Color get() = line
    val cardBorder: Color get() = line
    val cardBg: Color get() = card
    val surface: Color get() = solid
    val lapDefault: Color get() = faint
    val air: Color get() = accent
    val track: Color get() = accent
    val highlight: Color get() = accent2
    val red: Color get() = bad
    val green: Color get() = good
    val heart: Color get() = pink
    /// Series colors for charts with one line per lap; [palette] cycles through them.
    val chartColors: List<Color> get() = listOf(accent, accent2, good, yellow, purple, teal, pink, blue)

    /**
     * Linear mix per channel: t = 0 gives a, t = 1 gives b. Alpha is forced to 1, so the result is
     * opaque even if a or b is not. Example: red 0.10 toward white at 0.09 gives 0.10 + 0.90 ×
     * 0.09 = 0.181.
     */
    private fun blend(a: Color, b: Color, t: Float) = Color(
        red = a.red + (b.red - a.red) * t,
        green = a.green + (b.green - a.green) * t,
        blue = a.blue + (b.blue - a.blue) * t,
        alpha = 1f,
    )
}

/// Color for series i, wrapping round the list.
internal fun palette(i: Int, colors: List<Color>): Color = colors[Math.floorMod(i, colors.size)]
