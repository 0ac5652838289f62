/*
 * Renders the distance and temperature pickers, each mapping a Cfg boolean to a short key and
 * writing the pick back to Cfg before calling changed.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg
import kotlin.collections.listOf

/** Wizard: distance (metres / feet) + temperature (cels / fahr) toggles. */
object UnitsStepDistanceAndTemp {
  @Composable
  fun ColumnScope.Render(changed: () -> Unit) {
    val distOpts = listOf("m" to "Metres", "ft" to "Feet")
    SegPicker(distOpts, if (Cfg.useFeet) "ft" else "m") {
      Cfg.useFeet = it == "ft"
      // Any distance pick, metres included, also clears Cfg.distUnitV4.
      Cfg.distUnitV4 = ""
      changed()
    }
    SDivider()
    val tempOpts = listOf("c" to "°C", "f" to "°F")
    SegPicker(tempOpts, if (Cfg.tempF) "f" else "c") {
      Cfg.tempF = it == "f"
      changed()
    }
  }
}
