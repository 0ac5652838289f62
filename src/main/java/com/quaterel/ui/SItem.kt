package com.quaterel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** An index entry: display text, an icon name, and the tap action. */
class SItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val keywords: String,
    val icon: String,
    val color: Color,
    val trailing: String? = null,
    val badge: Int = 0,
    val open: () -> Unit,
    val trailingColor: Color? = null,
    val trailingView: (@Composable () -> Unit)? = null,
)
