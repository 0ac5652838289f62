package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Fx

/** Step-by-step first-run setup; once touring starts it shows the intro video, which calls [onFinished]. */
@Composable
fun FirstRunFlow(onFinished: () -> Unit) {
    // The value is never used; the bare read ties this flow to it.
    AppCore.rev
    // Touring replaces the whole setup UI. Returning here comes before any remember call, so the
    // scroll state below exists only while setup is showing.
    if (Onboard.touring) { IntroVideoView(onFinished); return }
    val step = Onboard.step
    val maxStep = setupSteps.size -1
    // step must stay within 0..maxStep, or this lookup throws.
    val data = setupSteps[step]
    val scroll = rememberScrollState()

    // One scroll state serves every step, so each new step starts back at the top.
    LaunchedEffect(step) { scroll.scrollTo(0) }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackdrop()
        Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Column(Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    CapText("STEP ${step + 1} OF ${setupSteps.size}", 12f, FontWeight.ExtraBold, Pal.dim, letterSpacing = 1.4f)
                    Spacer(Modifier.weight(1f))
                    // Skip is hidden on the last step, where the main button already starts the
                    // tour.
                    if (step != maxStep) BodyText("Skip setup", 14f, FontWeight.SemiBold, Pal.dim,
                        Modifier.clip(RoundedCornerShape(8.dp)).clickable { Onboard.touring = true }.padding(4.dp))
                }
                  // progress track
                  BoxWithConstraints(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.12f))) {
                      // Filled width is the share of steps reached, at least 8dp so the bar never
                      // vanishes. For example, 320dp wide with 10 steps at step 2 gives 96dp.
                      val w = maxOf(8f, maxWidth.value * (step + 1) / setupSteps.size)
                      Box(Modifier.width(w.dp).height(6.dp).clip(CircleShape).background(Brush.verticalGradient(listOf(Pal.accent, Pal.accent.copy(alpha = 0.8f)))))
                  }
            }
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
                // The welcome step has no header.
                if (step != 0) StepHeader(data)
                // Steps 0 to 9 are fixed screens, and any other index shows the summary. Editing
                // from the summary sets editingFromSummary, so Next jumps back to maxStep.
                when (step) {
                    0 -> WelcomeStep()
                    1 -> YouStep()
                    2 -> StyleStep()
                    3 -> LookStep()
                    4 -> UnitsStep()
                    5 -> RidingStep()
                    6 -> ScreenStep()
                    7 -> SafetyStep()
                    8 -> ExtrasStep()
                    9 -> PermissionsStep()
                    else -> SummaryStep { target -> Onboard.editingFromSummary = true; go(step, target) }
                }
            }
            Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                val r = Look.radius(16f)
                if (step != 0) {
                    Box(Modifier.width(64.dp).height(54.dp).clip(RoundedCornerShape(r.dp)).background(Pal.card)
                        .clickable { applyLookDraft(step); go(step, maxOf(0, step - 1)) }, contentAlignment = Alignment.Center) {
                        Ico("chevron.left", 18.dp, Color.White)
                    }
                }
                // applyLookDraft runs before every move, on Back as well as Next. The last step
                // starts the tour, and a summary edit clears its flag before returning to the
                // summary.
                Box(Modifier.weight(1f).heightIn(min = 54.dp).clip(RoundedCornerShape(r.dp))
                    .background(Brush.verticalGradient(listOf(Pal.accent, Pal.accent.copy(alpha = 0.82f))))
                    .clickable { Fx.haptic("light"); applyLookDraft(step)
                        if (step == maxStep) { Onboard.touring = true } else if (Onboard.editingFromSummary) { Onboard.editingFromSummary = false; go(step, maxStep) } else { go(step, step + 1) } },
                    contentAlignment = Alignment.Center) {
                    // The first two labels take precedence over "Back to summary".
                    BodyText(when { step == 0 -> "Start setup"; step == 10 -> "Show me around"; Onboard.editingFromSummary -> "Back to summary"; else -> "Next" },
                        18f, FontWeight.ExtraBold, Color.Black)
                }
            }
        }
    }
}

private fun readSplashFloat(state: MutableState<Float>): Float {
    return state.value
}

private fun writeSplashFloat(
    state: MutableState<Float>,
    value: Float
) { state.value = value }

private fun readSplashFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSplashFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
