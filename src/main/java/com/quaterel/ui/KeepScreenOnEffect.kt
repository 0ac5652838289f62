package com.quaterel.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Turns keep-screen-on off again when disposed. */
class KeepScreenOnEffect(private val view: View) : DisposableEffectResult {
    /**
     * Clears the flag unconditionally, even if something else had set it.
     */
    override fun dispose() { view.keepScreenOn = false }
}
