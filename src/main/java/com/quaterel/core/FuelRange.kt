package com.quaterel.core

import kotlin.math.max
import kotlin.math.min

// Baseline fuel math from the configured tank size and range (litres/km), the burn rate
// and the resulting fuel estimate. Returns null until usable data exist.
object FuelRange {
    val litresPerKm: Double?
        get() {
            val tank = Cfg.tankLitres
            val range = Cfg.fuelRangeKm
            // Example: a 12 L tank with a 240 km range gives 0.05 L/km.
            return if (tank > 0 && range > 0) tank / range else null
        }

    // Litres a given moving distance should have used at the baseline litres/km.
    // Null until tank+range are set or for a non-positive distance.
    fun usedLitres(distanceM: Double): Double? {
        val x = litresPerKm ?: return null
        // Metres × L/km ÷ 1000. Example: 5000 m at 0.05 L/km uses 0.25 L.
        return if (distanceM > 0) distanceM * x / 1000.0 else null
    }

    // Burn rate and whether it was measured: the measured rate from the fill log wins;
    // otherwise the manual baseline; otherwise litres/km × the given speed (km/h).
    fun litresPerHour(speedKmh: Double?): Pair<Double, Boolean>? {
        val measured = FuelStore.litresPerHour
        // A non-positive measured rate falls through to the baseline.
        if (measured != null && measured > 0) return measured to true
        if (Cfg.fuelManualLph > 0) return Cfg.fuelManualLph to false
        val x = litresPerKm
        if (x != null && speedKmh != null && speedKmh > 0) return x * speedKmh to false
        return null
    }

    // Average moving speed from recent real rides (test sessions excluded).
    fun averageKmh(): Double? {
        var d = 0.0
        var moving = 0.0
        // Only the 12 newest non-test sessions count, and sessions with no moving time are
        // skipped.
        for (s in SessionStore.list().filter { !it.test }.sortedByDescending { it.startMs }.take(12)) {
            if (s.movingSeconds > 0) {
                d += s.distanceM
                moving += s.movingSeconds
            }
        }
        // Needs more than 600 moving seconds; m/s × 3.6 gives km/h.
        return if (moving > 600) d / moving * 3.6 else null
    }

    fun estimate(typicalLap: Double?, speedKmh: Double?): FuelEstimate? {
        val tank = Cfg.tankLitres
        if (tank <= 0) return null
        val rate = litresPerHour(speedKmh) ?: return null
        // Ordered by engine hours, not by the newest-first date order FuelStore keeps.
        val fills = FuelStore.fills.sortedBy { it.hours } // chronological

        // Start from a full tank at the latest fill marked full. Each later fill first burns
        // the rate × the engine hours since the previous fill, then adds its litres, capped
        // at the tank size.
        val i = fills.indexOfLast { it.full }
        // Without a fill marked full there is no known starting level.
        if (i < 0) return null
        var hours = fills[i].hours
        var litres = tank
        for (f in fills.drop(i + 1)) {
            // Elapsed hours and the level are floored at 0 before adding the fill. Example: 12 L,
            // 2 L/h for 3 h, then 5 L added: 12 − 6 + 5 = 11.
            litres = min(tank, max(0.0, litres - rate.first * max(0.0, f.hours - hours)) + f.litres)
            hours = f.hours
        }
        MaintenanceStore.flush()
        // Burns from the last fill up to the current engine hours.
        litres = max(0.0, litres - rate.first * max(0.0, MaintenanceStore.totalHours - hours))
        val hoursLeft = litres / rate.first
        val kmLeft = litresPerKm?.let { litres / it } // litres/km preferred over the speed estimate
            ?: speedKmh?.let { it * hoursLeft }
        // Only for a typical lap over 5 s; partial laps are truncated.
        val laps = if (typicalLap != null && typicalLap > 5) (hoursLeft * 3600 / typicalLap).toInt() else null
        return FuelEstimate(litres, tank, rate.first, hoursLeft, kmLeft, laps, rate.second)
    }
}
