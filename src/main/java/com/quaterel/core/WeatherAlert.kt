package com.quaterel.core

/**
 * A live weather condition worth riding through, with its kind, severity and texts.
 */
class WeatherAlert(
    val kind: String,
    val severity: Int,
    val title: String,
    val short: String,
    val detail: String,
) {
    /** The alert's id is its kind. */
    val id: String get() = kind

    /** One icon per weather kind. */
    val icon: String
        get() = when (kind) {
            "fire" -> "flame.fill"
            "heat" -> "thermometer.sun.fill"
            "wind" -> "wind"
            "storm" -> "cloud.bolt.rain.fill"
            "rain" -> "cloud.rain.fill"
            else -> "sunset.fill"
        }
}
