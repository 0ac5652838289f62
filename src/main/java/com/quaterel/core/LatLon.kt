/*
 * A latitude and longitude pair that compares equal by value.
 */
package com.quaterel.core

data class LatLon(val lat: Double, val lon: Double)
