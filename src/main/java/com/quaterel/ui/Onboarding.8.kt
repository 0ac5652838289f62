package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.CrashCfg
import com.quaterel.core.Fx
import com.quaterel.core.PowerSaver
import com.quaterel.core.VoiceCfg

private class StyleOption(val id: String, val icon: String, val color: Color, val title: String, val text: String)

@Composable
private fun Hint(icon: String, text: String, tint: Color = Pal.accent) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Ico(icon, 13.dp, tint)
        BodyText(text, 12f, tint = Pal.dim)
    }
}

// ===================== style step

private object Onboard {
    /** Which start-here styles are active (any combination). */
    var presets by mutableStateOf(setOf<String>())
}

/** id, icon, color, title, subtitle. */
private val styleOptions = listOf(
    StyleOption("cruise", "figure.hiking", NeonGreen, "Trail cruise", "Chill riding, frequent updates, no sirens"),
    StyleOption("race", "flag.checkered", NeonRed, "Race day", "Stopwatch precision, shift light, full weather log"),
    StyleOption("solo", "shield.checkered", NeonOrange, "Solo safety", "Fall detection, alarm and auto-photo armed")
)

/** Apply a style's bundle of settings. */
private fun applyPreset(id: String) {
    // The set only grows here, so tapping a selected card again re-applies its settings instead of
    // deselecting it. An id with no branch below is still added and still triggers the haptic and
    // save.
    Onboard.presets = Onboard.presets + id
    // Presets overlap, so the last one tapped wins on shared settings. Cruise then solo leaves
    // announceLaps off, and race then solo turns PowerSaver.auto back on. Earlier cards stay
    // checked even where their values were overwritten.
    when (id) {
        "cruise" -> {
            Cfg.announceLaps = true; Cfg.showGhost = true; Cfg.speakTopSpeed = false
            Cfg.speakTarget = false; VoiceCfg.control = false; PowerSaver.auto = true
            Cfg.lapRingOn = true; Cfg.shiftOn = false
        }
        "race" -> {
            Cfg.announceLaps = true; Cfg.showGhost = true; Cfg.speakTopSpeed = true
            Cfg.speakTarget = true; Cfg.countdownSecs = 5; Cfg.logWeather = true
            VoiceCfg.control = false; Cfg.jumpDetection = true
            PowerSaver.auto = false; Cfg.lapRingOn = true; Cfg.shiftOn = true
        }
        "solo" -> {
            AppCore.tracker.crash.enabled = true; CrashCfg.lowSpeedFalls = true
            CrashCfg.photoPromptOn = true; CrashCfg.sirenOn = true
            CrashCfg.countdownSeconds = 30.0; Cfg.announceLaps = false
            PowerSaver.auto = true; Cfg.lapRingOn = true
        }
    }
    // Runs after every branch so each tap gives feedback and is saved once, after all fields are
    // set.
    Fx.haptic("medium")
    AppCore.settingsChanged()
}

/**
 * One card per entry in styleOptions. A card shows as selected when its id is in Onboard.presets.
 */
@Composable
private fun StyleStep() {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        run {
            styleOptions.forEach { style ->
                val on = style.id in Onboard.presets
                val shape = Look.shape(22f)
                Row(
                    cardSurface(Modifier.fillMaxWidth())
                        .border(2.dp, if (on) Pal.accent else Color.Transparent, shape)
                        .clip(shape)
                        .clickable { applyPreset(style.id) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Box(
                        Modifier.size(52.dp)
                            .background(Brush.verticalGradient(
                                listOf(style.color, style.color.copy(alpha = 0.78f))),
                                RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.Center
                    ) { Ico(style.icon, 22.dp, Color.White) }
                    // The weight lets the text take the spare width, which keeps the check icon at
                    // the trailing edge.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        BodyText(style.title, 18f, weight = FontWeight.ExtraBold, tint = Color.White)
                        BodyText(style.text, 13f, weight = FontWeight.Medium, tint = Pal.dim)
                    }
                    Ico(
                        if (on) "checkmark.circle.fill" else "circle", 24.dp,
                        if (on) Pal.accent else Color.White.copy(alpha = 0.25f)
                    )
                }
            }
            Hint("info.circle", "Pick one, two or all three. They just switch on a few " +
                    "settings. The next screens let you fine-tune, or skip this and set " +
                    "everything yourself.")
        }
    }
}
