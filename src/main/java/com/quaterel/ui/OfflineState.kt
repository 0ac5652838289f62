package com.quaterel.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Map view state: follow mode, zoom and pan. */
class OfflineState {
    /**
     * Compose state, so UI observing follow recomposes. Zoom and pan are plain fields.
     */
    var follow by mutableStateOf(true)
    var zoom = 1f
    var panX = 0f
    var panY = 0f
}
