package com.quaterel.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round

@Composable
private fun RidingStep() {
    // Only read, so this step is tied to AppCore.rev; the value is unused.
    AppCore.rev
    var targetText by remember {
        // A saved target of 0 shows as an empty field rather than "0".
        mutableStateOf(if (Cfg.targetLapSeconds > 0) fmtG(Cfg.targetLapSeconds) else "")
    }

    SCard("Gauge top end", "The gauge fills up to this. Pick a bit above your usual top speed.") {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val presets = listOf(90 to "Cruise", 120 to "Road", 160 to "Track", 200 to "On the edge")

            // Snap an existing saved value to a preset by clear margin; anything else stays "custom".
            fun nearestPreset(v: Double): Int? {
                // Zero or below means unset, which leaves no preset chosen and the custom field
                // empty.
                if (v <= 0) return null
                // The list is never empty, so the !! cannot fail. Within 20 snaps: 135 gives 120,
                // 185 gives 200, 50 stays custom. A tie such as 140 picks 120, the first of the
                // equally near presets.
                return presets.minByOrNull { abs(it.first - v) }!!
                    .takeIf { abs(it.first - v) <= 20 }?.first
            }

            // Computed once from the saved value; later changes go through apply or the field
            // handler.
            var selected by remember { mutableStateOf(nearestPreset(Cfg.gaugeTopEnd)) }
            var customText by remember {
                mutableStateOf(if (selected == null && Cfg.gaugeTopEnd > 0) fmtG(Cfg.gaugeTopEnd) else "")
            }

            fun apply(v: Double) {
                Cfg.gaugeTopEnd = v
                selected = nearestPreset(v)
                customText = if (selected == null) fmtG(v) else ""
                AppCore.settingsChanged()
            }

            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((v, label) in presets) PickerPill("$label · $v", selected == v) { apply(v.toDouble()) }
            }
            // Several dots pass the filter, but such text and empty text fail to parse, so the
            // last parsed value stays saved.
            FieldBox(
                "Custom top end", customText, KeyboardType.Decimal,
                onValueChange = { t ->
                    customText = t.filter { it.isDigit() || it == '.' }
                    customText.toDoubleOrNull()?.let { v ->
                        Cfg.gaugeTopEnd = v
                        // Unlike apply, typing keeps the custom text even when it snaps, so 118
                        // stays in the field while Road highlights.
                        selected = nearestPreset(v)
                        AppCore.settingsChanged()
                    }
                },
            )
            Text(
                "Pick a preset or type one. Fine-tune any time in Lap settings.",
                style = AppFont.caption1, color = LocalTheme.current.secondaryLabel,
            )
        }
    }

    SCard("Laps") {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp)) {
            Text(
                "Laps are counted each time you cross the start line.",
                style = AppFont.caption1, color = LocalTheme.current.secondaryLabel,
            )
        }
    }

    SCard("Target lap time", "Optional. In seconds, for example 62.5. Leave empty for none. You get pace calls against it.") {
        Box(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), contentAlignment = Alignment.TopStart) {
            // Empty text or a lone dot parses to nothing and saves 0, which means no target.
            FieldBox(
                "Target in seconds", targetText, KeyboardType.Decimal, onValueChange = { text ->
                    // Accept a comma as decimal separator, keep only digits and the first dot.
                    val f = text.replace(',', '.')
                    var seenDot = false
                    val cleaned = buildString {
                        // "62,5" becomes "62.5", and "6.2.5" becomes "6.25".
                        for (ch in f) {
                            if (ch == '.') { if (!seenDot) { seenDot = true; append(ch) } }
                            else if (ch in '0'..'9') append(ch)
                        }
                    }
                    targetText = cleaned
                    Cfg.targetLapSeconds = max(0.0, cleaned.toDoubleOrNull() ?: 0.0)
                    AppCore.settingsChanged()
                },
            )
        }
    }

    SCard("Hands") {
        ChoiceList(
            Handedness.entries.map { it.label }, Handedness.all.indexOf(
                Handedness.fromKey(
                    Cfg.handedness
                )
            )
        ) { i ->
            Cfg.handedness = Handedness.all[i].key
            AppCore.installMain(); AppCore.notifyChanged()
        }
    }
}

/** A compact decimal with no trailing ".0" (62 not 62.0), so lap times read clean in the field. */
private fun fmtG(v: Double): String =
    if (v == round(v)) v.toLong().toString() else v.toString()

/** Accent color for a dashboard box in the onboarding screen step. */
private fun widgetColor(w: SpeedWidget): Color = when (w) {
    // Several widgets share a color, and any widget not listed falls back to blue.
    SpeedWidget.TOP_SPEED -> Sys.orange
    SpeedWidget.TARGET -> Sys.green
    SpeedWidget.PREDICTED -> Sys.mint
    SpeedWidget.JUMPS -> Sys.pink
    SpeedWidget.LEAN -> Sys.cyan
    SpeedWidget.RIDERS -> Sys.purple
    SpeedWidget.LEADERBOARD -> Sys.yellow
    SpeedWidget.FLAG -> Sys.red
    SpeedWidget.NOW_PLAYING -> Sys.red
    SpeedWidget.BATTERY -> Sys.green
    SpeedWidget.HEAT -> Sys.orange
    SpeedWidget.FUEL -> Sys.brown
    else -> Sys.blue
}

@Composable
private fun ScreenStep() {
    // Only read, so this step is tied to AppCore.rev; the value is unused.
    AppCore.rev
    val rideMode = Cfg.rideMode
    // Ride mode and lap mode keep separate widget lists, so toggles edit only the list for the
    // current mode.
    val active = SpeedWidget.parse(if (rideMode) Cfg.speedWidgetsRide else Cfg.speedWidgets)

    @Composable
    fun group(title: String, blurb: String?, widgets: List<SpeedWidget>) {
        SCard(title, blurb) {
            for ((i, w) in widgets.withIndex()) {
                if (i > 0) SDivider()
                SettingToggle(w.title, w.blurb, w.icon, widgetColor(w), w in active) { on2 ->
                    // Toggle a screen on the layout for whichever mode the user is editing. Turning
                    // LEAN on also enables the tilt sensor so it actually updates.
                    setWidget(w, rideMode, on2)
                    // Enabling LEAN or JUMPS also turns on what the box reads from; turning a box
                    // off leaves the sensor and jump detection as they are.
                    if (on2) {
                        if (w == SpeedWidget.LEAN) AppCore.tracker.attitude.enabled = true
                        if (w == SpeedWidget.JUMPS) Cfg.jumpDetection = true
                        AppCore.settingsChanged()
                    }
                }
            }
        }
    }

    group("Racing", null, listOf(SpeedWidget.PREDICTED, SpeedWidget.TARGET, SpeedWidget.TOP_SPEED, SpeedWidget.LEADERBOARD))
    group("Friends", null, listOf(SpeedWidget.RIDERS, SpeedWidget.FLAG))
    group(
        "Bike",
        "Lean angle needs the phone on the handlebars, screen facing you. Calibrate it with the bike upright in Settings > Lean and wheelies. Lean and jump numbers are estimates.",
        listOf(SpeedWidget.JUMPS, SpeedWidget.LEAN, SpeedWidget.FUEL, SpeedWidget.NOW_PLAYING),
    )
    group("Phone", null, listOf(SpeedWidget.BATTERY, SpeedWidget.HEAT))

    Hint("hand.draw", if (rideMode) "You're in ride mode, so these are your ride boxes. Lap mode keeps its own set. Tap Edit speed screen on the Speed tab to reorder or resize." else "Lap mode and ride mode each keep their own boxes. Tap Edit speed screen on the Speed tab to reorder or resize them.")
}
