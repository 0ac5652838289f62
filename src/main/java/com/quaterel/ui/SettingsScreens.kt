package com.quaterel.ui

import com.quaterel.app.AppCore

/** Tells the app core that a setting changed. */
private fun changed() {
    // Each settings screen reports a change through this one call.
    AppCore.settingsChanged()
}
