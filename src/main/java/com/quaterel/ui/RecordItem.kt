/*
 * Holds the values shown for one record entry: texts, an icon string and a Compose color.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Color

internal class RecordItem(val title: String, val icon: String, val color: Color, val value: String, val subtitle: String)
