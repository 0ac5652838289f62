/*
 * Mix ratio and fuel litres stored through DoublePref, defaulting 40 and 5.
 */
package com.quaterel.ui

import com.quaterel.core.DoublePref

internal object MixPrefs {
    var ratio by DoublePref("mixRatio", 40.0)
    var fuelLitres by DoublePref("mixFuelLitres", 5.0)
}
