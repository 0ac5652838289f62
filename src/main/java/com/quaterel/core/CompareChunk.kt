/*
 * Holds a gain value together with its list of LatLon coordinates.
 */
package com.quaterel.core

class CompareChunk(val gain: Double, val coords: List<LatLon>)
