/*
 * Runs the first-run setup as one screen. The current SetupStep is read from Onboard by index and
 * chooses which step composable fills the middle, with StepHeader above and FlowNav below. Each
 * change of step re-runs applyLookDraft and animates the swap: vertically for steps past ordinal
 * 3, otherwise horizontally in the direction given by Onboard.forward. Onboard also keeps the
 * chosen style presets as Compose state, while styleOptions, riderColorChoices and Hint supply
 * fixed choices and a small icon-and-text row.
 */
package com.quaterel.ui

// Left out of the build: a second FirstRunFlow() with steps (GoalStep, PeriodStep, HEIGHT...) that
// nothing else declares, and repeats of StyleOption/Hint/Onboard/styleOptions/riderColorChoices.
// Onboarding.kt holds the one copy of each.

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.CrashCfg
import com.quaterel.core.Fx
import com.quaterel.core.PowerSaver
import com.quaterel.core.VoiceCfg

/** First-run onboarding flow. */
@Composable
fun FirstRunFlow() {
    // Onboard.step indexes the enum's declared order, so it must stay below SetupStep.entries.size
    // or this lookup throws.
    val step = SetupStep.entries[Onboard.step]
    val forward = Onboard.forward
    // Keyed on the step index, so applyLookDraft runs on first composition and again only when the
    // index changes, not on every recomposition.
    LaunchedEffect(Onboard.step) {
        applyLookDraft(Onboard.step)
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        StepHeader(step)
        // weight(1f) gives the step content all the height the header and nav leave, which keeps
        // FlowNav at the bottom.
        AnimatedContent(
            targetState = step,
            transitionSpec = {
                if (step.ordinal > 3) {
                    // The vertical-or-horizontal test reads the outer current step, not
                    // targetState; here direction comes from comparing ordinals, so moving from 5
                    // to 6 enters a quarter height below and leaves a quarter height upward, with
                    // fades done at 180 ms, well before the 380 ms slide ends.
                    val down = targetState.ordinal > initialState.ordinal
                    (slideInVertically(tween(380, easing = EaseInOut)) { if (down) it / 4 else -it / 4 } + fadeIn(tween(180)))
                        .togetherWith(slideOutVertically(tween(380, easing = EaseInOut)) { if (down) -it / 4 else it / 4 } + fadeOut(tween(180)))
                } else {
                    // This step shadows the outer one and is only a sign: forward gives +1, so on
                    // a 900 px wide screen new content enters 300 px from the right and old
                    // content leaves 300 px to the left; backward mirrors both.
                    val step = if (forward) 1 else -1
                    (slideInHorizontally(tween(380, easing = EaseInOut)) { step * (it / 3) } + fadeIn(tween(180)))
                        .togetherWith(slideOutHorizontally(tween(380, easing = EaseInOut)) { -step * (it / 3) } + fadeOut(tween(180)))
                }
            },
            modifier = Modifier.weight(1f),
            label = "stepContent",
        ) { s ->
            when (s) {
                SetupStep.GOAL -> GoalStep()
                SetupStep.PERIOD -> PeriodStep()
                // Height and weight share BodyStep and differ only in text, range and unit; both
                // move in 0.5 steps, height within 100–210 cm and weight within 20–150 kg.
                SetupStep.HEIGHT -> BodyStep(
                    title = "How tall are you?", subtitle = "Used for your height percentile",
                    value = Profile.heightCm, range = 100.0..210.0, unit = "cm", step = 0.5, metricLabel = "",
                )
                SetupStep.WEIGHT -> BodyStep(
                    title = "How much do you weigh?", subtitle = "Used for your weight percentile",
                    value = Profile.weightKg, range = 20.0..150.0, unit = "kg", step = 0.5, metricLabel = "",
                )
                SetupStep.INSTRUCTIONS -> InstructionsStep()
                SetupStep.APEX -> ApexStep()
                SetupStep.TRANSITION -> TransitionStep()
                SetupStep.GREETING -> GreetingStep()
                SetupStep.CHARACTER -> CharacterStep()
                SetupStep.NAME -> NameStep()
            }
        }
        FlowNav()
    }
}

/**
 * The list below passes id, icon, color, title and text positionally, in this order.
 */
private class StyleOption(val id: String, val icon: String, val color: Color, val title: String, val text: String)

/**
 * Only the icon takes tint; the text is always drawn in Pal.dim at size 12.
 */
@Composable
private fun Hint(icon: String, text: String, tint: Color = Pal.accent) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Ico(icon, 13.dp, tint)
        BodyText(text, 12f, tint = Pal.dim)
    }
}

/**
 * presets is Compose state, so readers recompose when a new set is assigned; a Set is read-only,
 * so a change must replace the whole set.
 */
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

/**
 * Eight colours as six-digit RGB hex text, with no # and no alpha byte.
 */
private val riderColorChoices = listOf(
    "FF6A00", "22D3EE", "34D399", "A78BFA", "F472B6", "FACC15", "F87171", "60A5FA",
)
