package com.quaterel.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** One tour slide: a visual, a chapter/icon/title, and the single line in view. */
internal class TourScene(
    val art: TourArt = TourArt.SWEEP,
    val shot: Int? = null,
    val target: Offset? = null,
    val callout: String? = null,
    val chapter: String,
    val icon: String,
    val color: Color,
    val title: String,
    val line: String,
    val seconds: Float = 6f,
)
