/*
 * Settings card for the gauge's top speed: three preset chips and a slider both write
 * Cfg.gaugeMax, in kph, and then call `changed`. The large number above them shows the current
 * value.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.core.Cfg
import com.quaterel.core.Units

// `changed` runs after every setting this card writes.
@Composable
fun ColumnScope.RidingStepGauge(changed: () -> Unit) {
    Column(
        Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Current maximum, formatted through Units.speed, as a large bold accent numeral.
            NumText(Units.speed(Cfg.gaugeMax), 26f, FontWeight.ExtraBold, Pal.accent)
            Spacer(Modifier.weight(1f))
            // Presets are kph values, and a chip is highlighted only when it exactly equals
            // Cfg.gaugeMax. A slider value such as 70.0 leaves no chip highlighted, while 100.0
            // highlights the middle one.
            listOf(60.0, 100.0, 140.0).forEach { kph ->
                BodyText("${Units.speedNumber(kph)}", 13f, FontWeight.Bold, Color.White,
                    Modifier.clip(CircleShape)
                        .background(if (Cfg.gaugeMax == kph) Pal.accent.copy(alpha = 0.3f)
                                    else Color.White.copy(alpha = 0.08f), CircleShape)
                        .clickable { Cfg.gaugeMax = kph; changed() }
                        .padding(horizontal = 12.dp, vertical = 7.dp))
            }
        }
        // Covers 40 to 200 kph in steps of 10, a wider range than the presets, and writes each new
        // value straight to Cfg.gaugeMax.
        PlainSlider(Cfg.gaugeMax, 40.0..200.0, 10.0) {
            Cfg.gaugeMax = it; changed()
        }
    }
}
