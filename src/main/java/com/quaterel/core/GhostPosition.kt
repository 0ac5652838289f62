/*
 * Interpolated ghost location plus the fraction of the ghost lap elapsed.
 */
package com.quaterel.core

class GhostPosition(val lat: Double, val lon: Double, val fraction: Double)
