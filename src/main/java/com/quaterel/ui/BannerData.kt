package com.quaterel.ui

import androidx.compose.ui.graphics.Color

/** One banner. */
internal class BannerData(
    val key: String,
    val icon: String,
    val title: String,
    val subtitle: String,
    val color: Color,
    val buttonText: String = "Done",
    val secondText: String? = null,
    val secondAction: (() -> Unit)? = null,
    val action: () -> Unit,
)
