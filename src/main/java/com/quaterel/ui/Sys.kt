/*
 * Shared palette of named colors for the UI. Each value is a 32-bit ARGB literal passed to Compose
 * Color, so it can be used directly wherever a Color is expected.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Color

// Named system colors.
object Sys {
    val red = Color(0xFFFF453A)
    val orange = Color(0xFFFF9F0A)
    val yellow = Color(0xFFFFD60A)
    val green = Color(0xFF30D158)
    val mint = Color(0xFF63E6E2)
    val teal = Color(0xFF40C8E0)
    val cyan = Color(0xFF64D2FF)
    val blue = Color(0xFF0A84FF)
    val indigo = Color(0xFF5E5CE6)
    val purple = Color(0xFFBF5AF2)
    val pink = Color(0xFFFF375F)
    val brown = Color(0xFFAC8E68)
    val gray = Color(0xFF8E8E93)
}
