/*
 * Swipe menu entry that pairs a label, icon and color with the callback it runs.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Color

class SwipeAction(val title: String, val icon: String, val color: Color, val action: () -> Unit)
