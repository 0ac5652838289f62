package com.quaterel.ui

import com.quaterel.core.BoolPref

/** Preferences for the tour. */
internal object TourPrefs {
    /** Whether the tour is narrated. Off by default. */
    var narration by BoolPref("tourNarration", false)
}
