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
    val value: String? = null,
    val count: Int = 0,
    val go: () -> Unit,
    val dotColor: Color? = null,
    val trailing: (@Composable () -> Unit)? = null,
)
