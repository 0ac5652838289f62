/*
 * Holds one plotted series: x/y points, color, and line and dot options.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Color

class ChartSeries(
    val points: List<Pair<Double, Double>>,
    val color: Color,
    val line: Boolean = true,
    val dots: Boolean = true,
    val dotRadius: Float = 3.5f,
)
