/*
 * Works like introVideoPressFirst: the caller's paused state is true while a pointer is down, and
 * false after release or cancellation.
 */
package com.quaterel.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.introVideoPressSecond(paused: MutableState<Boolean>): Modifier =
    pointerInput(Unit) {
        detectTapGestures(onPress = {
            paused.value = true
            tryAwaitRelease()
            paused.value = false
        })
    }
