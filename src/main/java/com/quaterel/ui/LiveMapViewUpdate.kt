/*
 * Wraps the camera-lock flag, lap engine, viewport tick and two state holders into a (MapView) ->
 * Unit callback. Each call hands these values and the given map to updateLiveMapView.
 */
package com.quaterel.ui

import androidx.compose.runtime.MutableState

import com.quaterel.core.LapEngine

import org.osmdroid.views.MapView

internal class LiveMapViewUpdate(
    private val mapCameraLocked: Boolean,
    private val lapEngine: LapEngine,
    private val viewportTick: Int,
    private val appliedPointIndex: MutableState<Int>,
    private val appliedActiveRider: MutableState<Int?>,
) : (MapView) -> Unit {
    override fun invoke(map: MapView) {
        updateLiveMapView(
            mapCameraLocked = mapCameraLocked,
            lapEngine = lapEngine,
            viewportTick = viewportTick,
            appliedPointIndex = appliedPointIndex,
            appliedActiveRider = appliedActiveRider,
            map = map,
        )
    }
}
