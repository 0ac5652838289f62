/*
 * Display data for one terms item: its icon name, color, title and body text.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Color

internal class TermCheck(val icon: String, val color: Color, val title: String, val text: String)
