package com.quaterel.ui

// The illustration a tour page shows.
enum class TourArt {
    /**
     * Each page's art field holds one of these values.
     */
    SWEEP, SPEED, LAPS, GHOST, MAP, HISTORY, GROUP, SAFETY, VOICE, LEVEL, CUSTOM, READY,
    LEAN, JUMPS, MUSIC, FUEL, PINS, BACKUP, WIDGET,
}
