package com.quaterel.ui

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

/** First-run onboarding flow. */
@Composable
fun FirstRunFlow() {
    // On reaching step 3, applies the drafted look unless it is already the current one.
    fun applyLookDraft(target: Int) {
        val draft = Onboard.draft
        // The draft is cleared before it is applied, so it applies only once. A draft equal to the
        // current look is left untouched.
        if (target == 3 && draft != null && draft != Look.choice) { Onboard.draft = null; Look.apply(draft) }
    }

    // Moves to another step, remembering whether that is forward.
    fun go(from: Int, to: Int) {
        // The direction is stored before the step changes, so the transition for the new step
        // reads the right direction.
        Onboard.forward = to > from
        Onboard.step = to
    }

    // Onboard.step must be a valid index into SetupStep.entries, or this throws
    // IndexOutOfBoundsException.
    val step = SetupStep.entries[Onboard.step]
    val forward = Onboard.forward
    // Keyed on the step index, so the draft check runs again each time the step changes.
    LaunchedEffect(Onboard.step) {
        applyLookDraft(Onboard.step)
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        StepHeader(step)
        AnimatedContent(
            targetState = step,
            transitionSpec = {
                if (step.ordinal > 3) {
                    // Here `step` is the step being shown now. For ordinals above 3, the slide is
                    // vertical and its direction comes from the two ordinals. For example, with a
                    // height of 2000 moving down, the new content enters from +500 and the old one
                    // leaves toward -500.
                    val down = targetState.ordinal > initialState.ordinal
                    (slideInVertically(tween(380, easing = EaseInOut)) { if (down) it / 4 else -it / 4 } + fadeIn(tween(180)))
                        .togetherWith(slideOutVertically(tween(380, easing = EaseInOut)) { if (down) -it / 4 else it / 4 } + fadeOut(tween(180)))
                } else {
                    // This shadows the outer step with a sign of +1 or -1 taken from the stored
                    // direction. For example, with a width of 1080 moving forward, the new content
                    // enters from +360 and the old one leaves toward -360.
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

@Composable
private fun StepHeader(step: SetupStep) {
    Column(Modifier.fillMaxWidth().padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(72.dp).background(Pal.accent.copy(alpha = 0.18f), CircleShape).border(2.dp, Pal.accent.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Ico(step.icon, 30.dp, Pal.accent) }
        BodyText(step.title, 28f, FontWeight.ExtraBold, align = TextAlign.Center)
        BodyText(step.subtitle, 15f, FontWeight.Medium, Color.White.copy(alpha = 0.65f), align = TextAlign.Center)
    }
}

@Composable
private fun FieldBox(
    placeholder: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    onValueChange: (String) -> Unit,
) {
    Box(
        Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.08f), shape = RoundedCornerShape(12.dp)).padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder is drawn first, so the field sits on top of it, and it shows only while
        // the value is empty.
        if (value.isEmpty()) Text(placeholder, color = Pal.faint, fontSize = 17.sp)
        BasicTextField(
            value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType),
            singleLine = true, cursorBrush = SolidColor(Pal.accent),
        )
    }
}
