/*
 * Immutable record holding lat, lon, alt, kmh and timeMs values.
 */
package com.quaterel.core

class TrailCrumb(val lat: Double, val lon: Double, val alt: Double, val kmh: Double, val timeMs: Long)
