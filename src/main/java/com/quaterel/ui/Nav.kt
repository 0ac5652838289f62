package com.quaterel.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Navigation model: current tab index plus a stack of pushed destinations. */
object Nav {
    const val SPEED = 0
    const val LAPS = 1
    const val MAP = 2
    const val HISTORY = 3
    const val SETTINGS = 4
    const val SOCIAL = 5

    /**
     * Starts at 0, which is SPEED.
     */
    var tab by mutableIntStateOf(SPEED)
    val stack = mutableStateListOf<Dest>()
    var mapFocus by mutableStateOf<Pair<Double, Double>?>(null) // (lat, lon) to centre on next Map view
    fun push(d: Dest) { stack.add(d) }
    /**
     * Popping an empty stack does nothing.
     */
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.size - 1) }
    fun top(): Dest? = stack.lastOrNull()
    /**
     * Switching tab discards pushed destinations, so the new tab shows its root.
     */
    fun goTab(t: Int) { stack.clear(); tab = t }
    /**
     * goTab leaves mapFocus untouched, so the focus set here survives the switch.
     */
    fun showOnMap(lat: Double, lon: Double) { mapFocus = lat to lon; goTab(MAP) }  // jump to Map centred here
}
