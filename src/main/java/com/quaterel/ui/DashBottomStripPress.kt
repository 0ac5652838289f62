/*
 * Marks a press as closing while the pointer is held, then clears it on release or cancellation.
 */
package com.quaterel.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.holdClosing(closing: MutableState<Boolean>) {
    closing.value = true
    tryAwaitRelease()
    closing.value = false
}
