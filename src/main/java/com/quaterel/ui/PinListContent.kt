/*
 * Lists hazard pins as rows, each with a detail line built from the pin's note, its sender and its
 * distance from the user. Rows are separated by dividers, and an empty list shows a hint row
 * instead.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.HazardKind
import com.quaterel.core.HazardPin
import com.quaterel.core.Units
import com.quaterel.core.metresBetween

@Composable
internal fun ColumnScope.PinListContent(
    pins: List<HazardPin>,
    myLat: Double?,
    myLon: Double?,
) {
    if (pins.isEmpty()) {
        SEmptyRow("mappin.slash", "Nothing pinned. Use the pin button on the Map tab.")
    }
    pins.forEachIndexed { i, pin ->
        if (i > 0) SDivider()
        val info = HazardKind.info(pin.kind)
        val parts = ArrayList<String>().apply {
            if (pin.note.isNotEmpty()) add(pin.note)
            // A null sender adds nothing.
            pin.by?.let { add("from $it") }
            // Distance is added only when both coordinates are known; without a location fix that
            // part is simply left out.
            if (myLat != null && myLon != null) {
                add("${Units.dist(metresBetween(myLat, myLon, pin.lat, pin.lon))} away")
            }
        }
        SRow {
            PinRowContent(info, pin, parts)
        }
    }
}
