/*
 * Display data for one selectable style: its id, icon name, color, title and text.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Color

internal class StyleOption(val id: String, val icon: String, val color: Color, val title: String, val text: String)
