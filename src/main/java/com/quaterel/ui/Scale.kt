package com.quaterel.ui

import kotlin.Pair

/** Label positions and tick positions of a scale. */
internal class Scale(
    val labels: List<Pair<Int, Float>>,
    val minor: List<Float>,
    val major: List<Float>,
    val hot: List<Float>,
)
