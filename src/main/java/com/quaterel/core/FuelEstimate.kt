package com.quaterel.core

import kotlin.math.max
import kotlin.math.min

// Fuel gauge model. The tank is taken as full at the latest fill marked full; each later
// fill first burns the rate × the engine hours since the previous fill, then adds its litres.
// Burn rate: measured from the fill log, else the manual baseline, else litres/km × speed.
data class FuelEstimate(
    val litres: Double,            // estimated litres in the tank now
    val tank: Double,              // capacity, L
    val lph: Double,               // litres/hour used to project
    val hoursLeft: Double,         // engine hours at burn rate
    val kmLeft: Double?,           // from litres/km, else from the given speed
    val lapsLeft: Int?,            // at the typical lap time
    val fromLog: Boolean,          // rate measured from the fill log (vs baseline/assumed)
) {
    /**
     * Clamped to 0..1, and 0 for a non-positive tank instead of dividing. Example: 3 L in a 12 L
     * tank gives 0.25.
     */
    val fraction: Double get() = if (tank > 0) min(1.0, max(0.0, litres / tank)) else 0.0
}
