package com.quaterel.ui

import androidx.compose.ui.graphics.Color

/**
 * The optional fields default to null, so pages with no link or tip can leave them out.
 */
private class TourPage(
    val art: TourArt,
    val chapter: String,
    val color: Color,
    val icon: String,
    val title: String,
    val subtitle: String,
    val points: List<Pair<String, String>>,
    val whereTo: String? = null,
    val tip: String? = null,
    // Optional button on the page that runs tryAction; null when the page has none.
    val tryTitle: String? = null,
    val tryAction: (() -> Unit)? = null,
)
