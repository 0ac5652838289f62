/*
 * Holds climb and range as doubles; a plain class, so equality is by reference.
 */
package com.quaterel.core

class ProfileStats(val climb: Double, val range: Double)
