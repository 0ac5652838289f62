package com.quaterel.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Map view state: follow mode, zoom and pan. */
class OfflineState {
    /**
     * Compose state, so UI observing follow recomposes and the map view redraws when the buttons
     * change zoom or pan.
     */
    var follow by mutableStateOf(true)
    var zoom by mutableFloatStateOf(1f)
    var panX by mutableFloatStateOf(0f)
    var panY by mutableFloatStateOf(0f)
}
