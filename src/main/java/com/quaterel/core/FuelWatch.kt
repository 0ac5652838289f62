/*
 * Turns the fuel range estimate into one-off low-fuel alerts. check stores the typical lap and
 * calls refresh, which rebuilds the estimate using an average speed cached for five minutes. It
 * then tests two thresholds, near-empty first. Each level is recorded in Db.store against the id
 * of the fill with the largest hours, so each level fires at most once per fill. raise publishes
 * warning and calls Bus.changed, and filledUp clears it.
 */
package com.quaterel.core

import kotlin.math.max

object FuelWatch {
    var estimate: FuelEstimate? = null
        private set
    private var averageKmh: Double? = null
    private var averageAt = 0L
    private var typicalLap: Double? = null

    var warning: FuelWarning? = null

    fun refresh() {
        // The average speed is recomputed at most every five minutes.
        if ((Clock.now() - averageAt) > 300_000) {
            averageKmh = FuelRange.averageKmh()
            averageAt = Clock.now()
        }
        estimate = FuelRange.estimate(typicalLap, averageKmh)
    }

    fun filledUp() {
        warning = null
        refresh()
    }

    /**
     * With no fills this is an empty string, so every fill-less period shares one key.
     */
    private fun getLastFillKey(): String = FuelStore.fills.maxByOrNull { it.hours }?.id ?: ""

    fun check(typicalLap: Double?, testMode: Boolean) {
        this.typicalLap = typicalLap
        refresh()
        val est = estimate ?: return
        if (!Cfg.fuelLowWarn || testMode) return
        val key = getLastFillKey()
        val minutes = Math.round(est.hoursLeft * 60).toInt()

        // Each warning is raised once per fill-up.
        if (est.fraction <= 0.08 || minutes <= 5) {
            if (Db.store.getString("fuelWarnedEmpty") == key) return
            Db.store.putString("fuelWarnedEmpty", key)
            // Marking low as well stops a low warning from following the empty one for the same
            // fill.
            Db.store.putString("fuelWarnedLow", key)
            raise(true, minutes)
        } else if (est.fraction <= 0.20 || minutes <= 12) {
            if (Db.store.getString("fuelWarnedLow") == key) return
            Db.store.putString("fuelWarnedLow", key)
            raise(false, minutes)
        }
    }

    private fun raise(empty: Boolean, minutes: Int) {
        warning = FuelWarning(empty = empty, minutes = minutes, timeMs = Clock.now())
        Fx.haptic("warning")
        Fx.say(
            if (empty) "Fuel nearly empty. About ${max(minutes, 1)} minutes of riding left."
            else "Fuel low. About $minutes minutes of riding left."
        )
        AppLog.log("fuel", if (empty) "Fuel nearly empty warning." else "Fuel low warning.")
        Bus.changed()
    }
}
