/*
 * Drives a caller-owned Boolean state from touch, keeping it true for as long as each press lasts.
 */
package com.quaterel.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

// Pauses while pressed and resumes on release.
fun Modifier.introVideoPressFirst(paused: MutableState<Boolean>): Modifier =
    pointerInput(Unit) {
        // tryAwaitRelease also returns on cancellation, so the flag is cleared either way.
        detectTapGestures(onPress = {
            paused.value = true
            tryAwaitRelease()
            paused.value = false
        })
    }
