/*
 * Detaches the osmdroid map view held in the shared state, if one is set, when the Compose effect
 * is disposed.
 */
package com.quaterel.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

class DrawLapMapDisposable(private val mapViewState: MutableState<MapView?>) : DisposableEffectResult {
    override fun dispose() {
        mapViewState.value?.onDetach()
    }
}
