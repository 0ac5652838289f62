/*
 * Adds a map point to the drawn lap path on each confirmed single tap and copies the growing list
 * to the test driver; long presses are ignored and left unconsumed.
 */
package com.quaterel.ui

import androidx.compose.runtime.MutableState
import com.quaterel.core.TestDriver
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

class DrawLapMapReceiver(private val td: TestDriver, private val points: MutableState<List<Pair<Double, Double>>>) :
    MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        // Builds a new list rather than mutating the old one, so the state sees a new value and
        // recomposition happens.
        points.value = points.value + (p.latitude to p.longitude)
        td.path = points.value
        return true
    }

    override fun longPressHelper(p: GeoPoint): Boolean = false
}
