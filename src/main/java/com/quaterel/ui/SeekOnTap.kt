/*
 * Seeks playback to the tapped fraction of the bar width, multiplied by total.
 */
package com.quaterel.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import com.quaterel.app.NowPlaying

import kotlin.math.max

/** Tap the progress bar to seek. */
private suspend fun PointerInputScope.seekOnTap(w: Float, total: Double) {
    // max(w, 1f) avoids dividing by zero. A tap at x 50 on a 200-wide bar with total 120 seeks to
    // 30.
    detectTapGestures { offset ->
        NowPlaying.seek((offset.x / max(w, 1f)) * total)
    }
}
