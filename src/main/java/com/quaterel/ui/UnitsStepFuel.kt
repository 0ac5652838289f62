/*
 * Renders a three-way fuel unit picker and reports each pick through changed.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg
import com.quaterel.core.Units
import kotlin.collections.listOf

/** Wizard: fuel unit (L / gal US / gal UK) toggle. */
object UnitsStepFuel {
  @Composable
  fun ColumnScope.Render(changed: () -> Unit) {
    val opts = listOf("L" to "Litres", "galUS" to "US gal", "galUK" to "UK gal")
    // The shown selection comes from Units.fuelUnit, while the picked key is stored in
    // Cfg.fuelUnitV4.
    SegPicker(opts, Units.fuelUnit) {
      Cfg.fuelUnitV4 = it
      changed()
    }
  }
}
