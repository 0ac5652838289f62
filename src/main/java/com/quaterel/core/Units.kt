/*
 * Converts the metric values used internally (km/h, metres, °C, litres) into whatever units the
 * mutable flags below select, and formats them as text. The flags are read on every call, so
 * changing one affects all later output, and useMph outranks speedExtra in every speed method.
 */
package com.quaterel.core

import kotlin.math.roundToInt

/** Unit conversions + metric defaults. */
object Units {
    var useMph = false
    var speedExtra = ""           // "" (km/h) | "ms" | "kn"
    var useFeet = false
    var distExtra = ""            // "" (m) | "yd"
    var useF = false

    fun speedUnit(): String = if (useMph) "mph" else when (speedExtra) { "ms" -> "m/s"; "kn" -> "kn"; else -> "km/h" }
    /**
     * With speedExtra "kn", 100 km/h becomes 53.9957, which speedNumber rounds to 54, so speed
     * gives "54 kn".
     */
    fun toDisplay(kmh: Double): Double = when {
        useMph -> kmh * 0.621371
        speedExtra == "ms" -> kmh / 3.6
        speedExtra == "kn" -> kmh * 0.539957
        else -> kmh
    }
    fun speedNumber(kmh: Double): Int = toDisplay(kmh).roundToInt()
    fun speed(kmh: Double): String = "${speedNumber(kmh)} ${speedUnit()}"
    fun spokenSpeed(kmh: Double): String {
        val v = speedNumber(kmh)
        return when {
            useMph -> "$v miles per hour"
            speedExtra == "ms" -> "$v metres per second"
            speedExtra == "kn" -> "$v knots"
            else -> "$v kilometres per hour"
        }
    }

    /**
     * useFeet is checked before distExtra, so it wins when both are set.
     */
    fun distLabel(): String = if (useFeet) "ft" else if (distExtra == "yd") "yd" else "m"
    fun distNumber(m: Double): Int {
        val v = when {
            useFeet -> m * 3.28084
            distExtra == "yd" -> m * 1.09361
            else -> m
        }
        return v.roundToInt()
    }
    fun dist(m: Double): String = "${distNumber(m)} ${distLabel()}"
    /**
     * This follows the speed flag useMph, not useFeet. For example, 5000 m gives "3.1 mi".
     */
    fun longDist(m: Double): String = if (useMph) "%.1f mi".format(m / 1609.344) else "%.1f km".format(m / 1000.0)

    fun tempLabel(): String = if (useF) "°F" else "°C"
    fun temp(c: Double): String {
        // For example, 20 °C becomes 68 °F.
        val v = if (useF) c * 9.0 / 5 + 32 else c
        return "${v.roundToInt()}${tempLabel()}"
    }

    /** Fuel unit — default litres. Stored values are litres; only display converts. */
    var fuelUnit = "L"   // "L" | "galUS" | "galUK"
    fun fuel(litres: Double): Double = when (fuelUnit) { "galUS" -> litres * 0.264172; "galUK" -> litres * 0.219969; else -> litres }
    fun fuelLabel(): String = when (fuelUnit) { "galUS" -> "gal (US)"; "galUK" -> "gal (UK)"; else -> "L" }
    /**
     * This is the inverse of fuel. For example, 1 displayed galUS becomes about 3.785 litres.
     */
    fun litres(displayed: Double): Double = when (fuelUnit) { "galUS" -> displayed / 0.264172; "galUK" -> displayed / 0.219969; else -> displayed }

    /** Hours unit label, as in fmtDuration. */
    const val hoursAbbrev = "h"

    // Conversion constants.
    const val KM_PER_MILE = 1.609344
    const val M_PER_FOOT = 0.3048
}
