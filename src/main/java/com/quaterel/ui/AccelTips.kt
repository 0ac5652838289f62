/*
 * Lists fixed advice for running an acceleration test, with dividers between the rows.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.Units

@Composable
fun ColumnScope.AccelTips() {
    SInfoRow("road.lanes", "Use a long, flat straight with a clear run and nobody in the way.")
    SDivider()
    SInfoRow("hand.raised.fill", "Tap Arm, come to a complete stop, then go when it says go.")
    SDivider()
    // The 3.0 start threshold goes through Units.speed rather than being written as fixed text.
    SInfoRow("timer", "Timing starts as you pass about ${Units.speed(3.0)}. GPS speed comes about once a second, so treat times as roughly 0.3 s accurate.")
}
