/*
 * A Compose effect result whose dispose detaches whatever MapView the state holds, if any.
 */
package com.quaterel.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import org.osmdroid.views.MapView

internal class LiveMapDisposer(
    private val mapViewState: MutableState<MapView?>,
) : DisposableEffectResult {
    override fun dispose() {
        mapViewState.value?.onDetach()
    }
}
