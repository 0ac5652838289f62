/*
 * Immutable position reading with speed, accuracy, altitude and timestamp; bearing may be null.
 */
package com.quaterel.core

data class Fix(val lat: Double, val lon: Double, val speedMs: Double,
               val accuracyM: Double, val altM: Double, val timeMs: Long,
               val bearing: Double? = null)   // null when unknown
