/*
 * Holds a spread value with its coordinates, constructed only within the module.
 */
package com.quaterel.core

class HeatChunk internal constructor(val spread: Double, val coords: List<LatLon>)
