package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaterel.app.AppCore
import com.quaterel.core.Cfg

import kotlin.ranges.ClosedFloatingPointRange

@Composable
private fun LookStep() {
    // Edits go into Onboard.draft as copies, and the saved Look.choice is only read here as the
    // starting point.
    val w = Onboard.draft ?: Look.choice
    LookPreview(w)
    SCard("Accent colour") {
        // Resolve a real width for the swatches.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(14.dp, 11.dp)) {
            // Eight swatches share the width left after seven 10dp gaps. For example, 330dp inside
            // the padding gives (330 - 70) / 8 = 32.5dp each.
            val swatch = (maxWidth - 10.dp * 7) / 8
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (c in Look.accents) {
                    val on = w.accent == c.id
                    val shape = RoundedCornerShape(10.dp)
                    Box(
                        Modifier
                            .size(swatch, 26.dp)
                            .clip(shape)
                            .background(Brush.linearGradient(listOf(c.fill, c.dim)), shape)
                            .border(if (on) 3.dp else 1.dp, if (on) Color.White else Color.White.copy(0.2f), shape)
                            .clickable { Onboard.draft = w.copy(accent = c.id) },
                    )
                }
            }
        }
    }
    SCard("Background") {
        Row(
            Modifier.fillMaxWidth().padding(14.dp, 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (b in Look.backgrounds) {
                val on = w.background == b.id
                val shape = RoundedCornerShape(10.dp)
                Box(
                    Modifier
                        .weight(1f).height(44.dp)
                        .clip(shape)
                        .background(Brush.verticalGradient(listOf(b.top, b.bottom)), shape)
                        .border(if (on) 3.dp else 1.dp, if (on) Look.accentColor(w) else Color.White.copy(0.2f), shape)
                        .clickable { Onboard.draft = w.copy(background = b.id) },
                )
            }
        }
    }
    SCard("Speed gauge", "More options in Settings > Appearance.") {
        SegPicker(Look.gaugeStyles.map { it.id to it.name }, w.gauge) { new ->
            Onboard.draft = w.copy(gauge = new)
        }
    }
}

@Composable
private fun UnitsStep() {
    // Units are applied before the change is announced, so anything reacting to settingsChanged
    // sees the new units.
    fun changed() {
        Cfg.applyUnits()
        AppCore.settingsChanged()
    }

    // Read so this step recomposes when settings change.
    AppCore.rev
    // useMph wins over speedUnitV4. A speedUnitV4 other than "kn" or "ms" shows as km/h.
    val speed = if (Cfg.useMph) "mph"
        else (if (Cfg.speedUnitV4 == "kn" || Cfg.speedUnitV4 == "ms") Cfg.speedUnitV4 else "kmh")
    SCard("Speed") {
        SettingTiles(
            listOf(
                Triple("kmh", "km/h", "speedometer"),
                Triple("mph", "mph", "gauge.with.needle"),
                Triple("kn", "knots", "wind"),
                Triple("ms", "m/s", "bolt.horizontal.fill"),
            ),
            speed,
        ) { v ->
            Cfg.useMph = v == "mph"
            // Only knots and m/s are stored in speedUnitV4. km/h and mph are carried by useMph
            // with this field cleared.
            Cfg.speedUnitV4 = if (v == "kn" || v == "ms") v else ""
            changed()
        }
    }
    SCard("Distance and temperature") {
        Row(
            Modifier.fillMaxWidth().padding(14.dp, 11.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Column(Modifier.weight(1f).fillMaxWidth(0f)) {
                Text("Distance", fontSize = 15.sp, color = Color.White)
                SegPicker(
                    listOf("metric" to "metric", "imperial" to "miles/in", "fraction" to "ft/1/16"),
                    if (Cfg.distanceUnit in listOf("metric", "imperial", "fraction")) Cfg.distanceUnit else "metric",
                ) { Cfg.distanceUnit = it; changed() }
            }
            Column(Modifier.weight(1f).fillMaxWidth(0f)) {
                Text("Temperature", fontSize = 15.sp, color = Color.White)
                SegPicker(
                    listOf("c" to "°C", "f" to "°F"),
                    if (Cfg.useFahrenheit) "f" else "c",
                ) { Cfg.useFahrenheit = (it == "f"); changed() }
            }
        }
    }
    SCard("Fuel", "The app keeps everything in km/h and metres underneath, so changing later loses nothing.") {
        Row(
            Modifier.fillMaxWidth().padding(14.dp, 11.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).fillMaxWidth(0f)) {
                Text("Type", fontSize = 15.sp, color = Color.White)
                SegPicker(listOf("range" to "Range", "tank" to "Tank L"), Cfg.fuelBooster) { v ->
                    Cfg.fuelBooster = v
                    // Choosing tank with no capacity set seeds 13.0 L and a start band of 1.0. An
                    // existing capacity is kept.
                    if (v == "tank" && Cfg.fuelCapacityL <= 0) { Cfg.fuelCapacityL = 13.0; Cfg.fuelStartBand = 1.0 }
                    changed()
                }
            }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column {
                    Text("Calibrate km/L", fontSize = 15.sp, color = Color.White)
                    // Only digits and '.' are kept, capped at 6 characters. This field and Tank L
                    // are enabled for opposite fuel types.
                    TextField(value = Cfg.fuelCalibKmL, enabled = Cfg.fuelBooster != "tank",
                        onValueChange = { Cfg.fuelCalibKmL = it.filter { c -> c.isDigit() || c == '.' }.take(6); changed() },
                        singleLine = true, modifier = Modifier.width(120.dp), shape = RoundedCornerShape(8.dp),
                        colors = PlainField)
                }
                Column {
                    Text("Tank L", fontSize = 15.sp, color = Color.White)
                    TextField(value = Cfg.fuelTankL, enabled = Cfg.fuelBooster == "tank",
                        onValueChange = { Cfg.fuelTankL = it.filter { c -> c.isDigit() || c == '.' }.take(6); changed() },
                        singleLine = true, modifier = Modifier.width(90.dp), shape = RoundedCornerShape(8.dp),
                        colors = PlainField)
                }
            }
        }
    }
}

/** Slider that snaps to multiples of [step] within [range]. */
@Composable
fun PlainSlider(value: Double, range: ClosedFloatingPointRange<Double>, step: Double, onChange: (Double) -> Unit) {
    // Slider counts only the ticks between its two ends, so n intervals need n - 1 steps. For
    // example, 0.0..10.0 with step 0.5 gives 20 - 1 = 19, and a step wider than the range clamps
    // to 0.
    val steps = (((range.endInclusive - range.start) / step).toInt() - 1).coerceAtLeast(0)
    // Snapping is also done here from range.start, because the float slider value can land between
    // ticks. The clamp matters when the range is not a multiple of step: 0..10 with step 4 at v =
    // 10 rounds 2.5 up to 3, giving 12, which becomes 10.
    Slider(
        value = value.toFloat(),
        onValueChange = { v ->
            val snapped = ((Math.round((v - range.start) / step) * step) + range.start)
                .coerceIn(range.start, range.endInclusive)
            onChange(snapped)
        },
        valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
        steps = steps,
        colors = SliderDefaults.colors(
            thumbColor = Color.White, activeTrackColor = Pal.accent,
            activeTickColor = Color.Transparent, inactiveTrackColor = Color.White.copy(0.16f),
            inactiveTickColor = Color.Transparent,
        ),
    )
}
