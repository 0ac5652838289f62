package com.quaterel.core

/// Range distances ride the same unit preference as speed: mi or km.
object RangeUnits {
    val label: String
        get() = if (Units.useMph) "mi" else "km"

    /**
     * 1.609344 km per mile; for example, 16.09344 km displays as 10 mi.
     */
    fun displayed(km: Double): Double = if (Units.useMph) km / Units.KM_PER_MILE else km

    fun km(displayed: Double): Double = if (Units.useMph) displayed * Units.KM_PER_MILE else displayed
}
