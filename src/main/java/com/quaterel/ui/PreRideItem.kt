/*
 * One pre-ride row: id, icon name, texts and level; color maps GOOD and WARN to Pal colors, INFO
 * to gray.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Color

class PreRideItem(
    val id: String,
    val icon: String,
    val short: String,
    val title: String,
    val detail: String,
    val level: CheckLevel,
) {
    val color: Color get() = when (level) {
        CheckLevel.GOOD -> Pal.good
        CheckLevel.WARN -> Pal.warn
        CheckLevel.INFO -> Color.Gray
    }
}
