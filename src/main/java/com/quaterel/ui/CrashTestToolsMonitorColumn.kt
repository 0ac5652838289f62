/*
 * Shows a live G-force meter against the configured threshold, the tracker's current lap speed,
 * and a button that clears the meter's recorded peak.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaterel.core.Bus
import com.quaterel.core.CrashCfg
import com.quaterel.core.CrashMonitor
import com.quaterel.core.Tracker
import com.quaterel.core.Units

internal class CrashTestToolsMonitorColumn(
    private val tr: Tracker,
    private val crash: CrashMonitor,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Box(Modifier.padding(horizontal = 14.dp, vertical = 11.dp)) {
            // The meter gets the live reading, the running peak and CrashCfg.thresholdG as
            // separate values.
            GMeter(crash.liveG, crash.meterPeak, CrashCfg.thresholdG)
        }
        SDivider()
        // Units.speed turns the lap's km/h figure into the text shown.
        SettingValue("Speed now", "speedometer", Sys.blue, Units.speed(tr.lap.speedKmh))
        SDivider()
        SettingButton("Reset peak", null, "arrow.counterclockwise", Sys.gray) {
            // Bus.changed() follows the write so bus listeners learn of the reset; keep this order
            // so they read 0.0.
            crash.meterPeak = 0.0
            Bus.changed()
        }
    }
}
