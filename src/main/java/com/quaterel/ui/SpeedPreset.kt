/*
 * Defines named one-tap dashboard layouts. Applying one encodes its widgets into the ride or track
 * configuration, then signals listeners to refresh.
 */
package com.quaterel.ui

import com.quaterel.core.Bus
import com.quaterel.core.Cfg

/** A one-tap layout preset. Applies its widget set to the ride or track dashboard. */
class SpeedPreset(val id: String, val name: String, val icon: String, val ride: Boolean, val boxes: List<SpeedWidget>) {
    fun apply() {
        // Clearing the sizes string keeps old sizes from being paired with the new widget list.
        if (ride) { Cfg.speedWidgetsRide = SpeedWidget.encode(boxes); Cfg.widgetSizesRide = "" }
        else { Cfg.speedWidgets = SpeedWidget.encode(boxes); Cfg.widgetSizes = "" }
        // Fires after the config write, so listeners read the new widgets.
        Bus.changed()
    }
    companion object {
        /**
         * "mates" and "groupride" share a name and icon but differ in id and target dashboard, so
         * ids must stay unique for lookup.
         */
        val all: List<SpeedPreset> = listOf(
            SpeedPreset("race", "Race", "flag.checkered", false,
                listOf(SpeedWidget.LAP, SpeedWidget.BEST, SpeedWidget.DELTA, SpeedWidget.PREDICTED, SpeedWidget.TOP_SPEED)),
            SpeedPreset("practice", "Practice", "stopwatch", false,
                listOf(SpeedWidget.LAST, SpeedWidget.BEST, SpeedWidget.DELTA, SpeedWidget.JUMPS, SpeedWidget.BATTERY)),
            SpeedPreset("mates", "With mates", "person.3.fill", false,
                listOf(SpeedWidget.RIDERS, SpeedWidget.LEADERBOARD, SpeedWidget.GAP, SpeedWidget.FLAG)),
            SpeedPreset("laps", "Just laps", "circle", false,
                listOf(SpeedWidget.LAP, SpeedWidget.BEST)),
            SpeedPreset("trail", "Trail", "figure.hiking", true,
                listOf(SpeedWidget.DISTANCE, SpeedWidget.HEADING, SpeedWidget.TOP_SPEED, SpeedWidget.BATTERY, SpeedWidget.FUEL)),
            SpeedPreset("groupride", "With mates", "person.3.fill", true,
                listOf(SpeedWidget.RIDERS, SpeedWidget.FLAG, SpeedWidget.DISTANCE, SpeedWidget.BATTERY)),
            SpeedPreset("simple", "Simple", "circle", true,
                listOf(SpeedWidget.DISTANCE, SpeedWidget.TOP_SPEED)),
        )

        /**
         * Returns the first preset whose id matches, or null when none does.
         */
        fun named(id: String): SpeedPreset? = all.firstOrNull { it.id == id }
    }
}
