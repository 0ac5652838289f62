/*
 * Runs the first-run setup: a splash animation, then a paged sequence of setup screens whose
 * position and scratch state live in the Onboard object (step, forward, draft, presets,
 * editingFromSummary, touring). FirstRunFlow reads Onboard.step to pick a page, and moves between
 * pages only through go. Most pages write choices straight into Cfg, CrashCfg, VoiceCfg,
 * PowerSaver or the tracker, then call AppCore.settingsChanged or Bus.changed. The look page
 * instead edits Onboard.draft, which applyLookDraft commits when the user leaves that page. The
 * summary page can jump back to any earlier page and set a flag so that Next returns to it.
 * Setting Onboard.touring, from Skip or the last page, swaps the setup UI for IntroVideoView, and
 * SetupReplayScreen reuses the same flow.
 */
package com.quaterel.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import com.quaterel.app.AppCore
import com.quaterel.core.Fx
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import kotlin.math.sin
import androidx.compose.foundation.horizontalScroll
import java.util.Locale
import com.quaterel.core.CrashCfg
import com.quaterel.core.PowerSaver
import com.quaterel.core.VoiceCfg
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.TextField
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round
import androidx.compose.ui.platform.LocalContext
import android.Manifest
import com.quaterel.app.NowPlaying
import com.quaterel.core.Units

// Step indices into setupSteps
private const val S_EXTRAS = 8
/**
 * Each value must equal the position of its page in setupSteps; S_LOOK = 3 is the fourth entry,
 * "Pick your look". S_SUMMARY = 10 is also setupSteps.size - 1, which FirstRunFlow uses as
 * maxStep, so the two must stay equal.
 */
private const val S_LOOK = 3
private const val S_PERMISSIONS = 9
private const val S_RIDING = 5
private const val S_SAFETY = 7
private const val S_SCREEN = 6
private const val S_STYLE = 2
private const val S_SUMMARY = 10
private const val S_UNITS = 4
private const val S_WELCOME = 0
private const val S_YOU = 1


/**
 * The ids "cruise", "race" and "solo" are the keys applyPreset switches on, so a new entry also
 * needs a branch there, or tapping it only ticks the card. Each description should match what that
 * branch actually turns on.
 */
private val styleOptions = listOf(
    StyleOption(
        "cruise",
        "leaf.fill",
        Sys.green,
        "Just cruising",
        "Relaxed riding. Laps spoken, ghost on, battery saver ready.",
    ),
    StyleOption(
        "race",
        "flag.checkered.2.crossed",
        Sys.orange,
        "Chasing lap times",
        "Shift light, spoken top speed, pace against your target, jump detection.",
    ),
    StyleOption(
        "solo",
        "person.fill.viewfinder",
        Sys.red,
        "Riding alone",
        "Crash detection on, plus low-speed falls, crash photo prompt and a long siren.",
    ),
)

/**
 * A page's title and subtitle are drawn by StepHeader, and icon is a symbol name passed to Ico;
 * the welcome page draws its own hero, so its entry's header is never shown.
 */
private class SetupStep(val title: String, val subtitle: String, val icon: String)

/**
 * List order defines step numbering, and the list size drives the "STEP n OF m" label, the
 * progress bar width and maxStep.
 */
private val setupSteps = listOf(
    SetupStep(
        "Let's get set up",
        "About two minutes, and you can change everything later.",
        "flag.checkered",
    ),
    SetupStep(
        "About you",
        "How you show up to friends and on your profile card.",
        "person.crop.circle.fill",
    ),
    SetupStep(
        "How do you ride?",
        "Pick a starting point. We'll tune the details next.",
        "bolt.fill",
    ),
    SetupStep(
        "Pick your look",
        "Colours, gauge style and background. This is the fun bit.",
        "paintpalette.fill",
    ),
    SetupStep(
        "Units",
        "Use what you're used to. Saved rides stay accurate either way.",
        "ruler.fill",
    ),
    SetupStep(
        "Laps and gauge",
        "The most common settings for laps and the gauge.",
        "speedometer",
    ),
    SetupStep(
        "Your speed screen",
        "Choose the boxes under the gauge. You can move and resize them later.",
        "rectangle.grid.2x2.fill",
    ),
    SetupStep(
        "Safety",
        "If you crash, QuateRel can call for help. Worth doing properly.",
        "exclamationmark.shield.fill",
    ),
    SetupStep(
        "Extras",
        "The less common stuff. Switch on what sounds useful.",
        "sparkles",
    ),
    SetupStep(
        "Permissions",
        "Do it now and there are no pop-ups mid-ride.",
        "checkmark.shield.fill",
    ),
    SetupStep(
        "All set",
        "Here's what you picked. Tap a row to change it.",
        "checkmark.seal.fill",
    ),
)

/**
 * Plays one intro animation and then hands off: on first composition the effect sets both targets,
 * so the arc fills over 900 ms and the name fades in from 400 ms to 900 ms, and after 1500 ms
 * onDone fires. The effect is keyed on Unit, so it runs once for each time this view enters
 * composition.
 */
@Composable
fun SplashView(onDone: () -> Unit) {
    // Starting at 0 means the first frame draws an empty arc; the change to 0.78 in the effect is
    // what gives animateFloatAsState something to animate.
    var target by remember { mutableStateOf(0f) }
    var named by remember { mutableStateOf(false) }
    // sweep is the fraction of the 270-degree track to fill; at its final 0.78 the coloured arc
    // spans 0.78 × 270 = 210.6 degrees.
    val sweep by animateFloatAsState(target, animationSpec = tween(900), label = "sweep")
    // tween(500, 400) means 500 ms of animation after a 400 ms delay, taking nameR from 0 to 1
    // between 400 ms and 900 ms.
    val nameR by animateFloatAsState(if (named) 1f else 0f, animationSpec = tween(500, 400), label = "name")
    // Both animations finish at 900 ms, so with the 1500 ms delay the finished splash stays on
    // screen for about 600 ms before onDone.
    LaunchedEffect(Unit) {
        target = 0.78f
        named = true
        delay(1500)
        onDone()
    }
    Box(Modifier.fillMaxSize()) {
        AppBackdrop()
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(170.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(170.dp)) {
                    // The arc is inset by half the stroke width so the rounded stroke stays inside
                    // the canvas: for 170dp and an 18dp stroke, the arc box is 152dp square at a
                    // 9dp offset.
                    val lw = 18.dp.toPx()
                    val pad = lw / 2
                    val arcSize = androidx.compose.ui.geometry.Size(size.width - lw, size.height - lw)
                    val tl = Offset(pad, pad)
                    // drawArc's angle 0 is three o'clock and angles grow clockwise; rotating by
                    // 135 starts the track at lower left and ends it at 405 (45) degrees, lower
                    // right, leaving a 90-degree gap at the bottom.
                    rotate(135f) {
                        // Faint full-length track drawn first, so the coloured progress arcs paint
                        // over it.
                        drawArc(Color.White.copy(alpha = 0.08f), 0f, 270f, false, topLeft = tl, size = arcSize, style = Stroke(lw, cap = StrokeCap.Round))
                        // The sweep gradient rotates with the canvas, so its colour stops are laid
                        // out from the arc's start point rather than from screen three o'clock.
                        val grad = Brush.sweepGradient(
                            0f to Pal.good, 0.25f to Color(0xFFFFD60A), 0.5f to Pal.accent,
                            0.75f to Color(0xFFFF453A), 1f to Color(0xFFFF453A),
                        )
                        // Glow layer: the same arc with a 1.9× wider, low-alpha stroke, drawn
                        // before the gradient arc so it sits behind it.
                        drawArc(Pal.accent.copy(alpha = 0.18f), 0f, 270f * sweep, false,
                            topLeft = tl, size = arcSize, style = Stroke(lw * 1.9f, cap = StrokeCap.Round))
                        // The gradient arc grows with sweep, so its colours reveal progressively
                        // as the animation advances.
                        drawArc(grad, 0f, 270f * sweep, false, topLeft = tl, size = arcSize,
                            style = Stroke(lw, cap = StrokeCap.Round))
                    }
                }
                // The flag grows from 0.6× to full size while fading in; at nameR = 0.5 it is
                // drawn at 0.8× scale and half opacity.
                Box(Modifier.scale(0.6f + nameR * 0.4f).alpha(nameR)) { Ico("flag.checkered", 44.dp, Color.White) }
            }
            // The wordmark fades with nameR and rises from 10dp below into place, e.g. 5dp low at
            // nameR = 0.5.
            CapText("QUATEREL", 34f, FontWeight.ExtraBold, Color.White, 6f, Modifier.alpha(nameR).offset(y = (10 * (1 - nameR)).dp))
        }
    }
}

/** Step-by-step first-run setup; once touring starts it shows the intro video, which calls [onFinished]. */
@Composable
fun FirstRunFlow(onFinished: () -> Unit) {
    // The bare read of AppCore.rev ties this composable to settings revisions, so a change
    // elsewhere recomposes the current page.
    AppCore.rev
    // Once touring is set, the early return means none of the setup UI is composed; the intro
    // video is the only content.
    if (Onboard.touring) { IntroVideoView(onFinished); return }
    val step = Onboard.step
    // Index of the last page (10), used for hiding Skip, for the Next action and as the summary's
    // return target.
    val maxStep = setupSteps.size -1
    // step must stay in 0..maxStep or this lookup throws. go is only called with max(0, step - 1),
    // step + 1 when step < maxStep, maxStep, or an S_ constant from the summary.
    val data = setupSteps[step]
    val scroll = rememberScrollState()

    // Keyed on step, so every page change scrolls the shared scroll state back to the top.
    LaunchedEffect(step) { scroll.scrollTo(0) }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackdrop()
        Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Column(Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    CapText("STEP ${step + 1} OF ${setupSteps.size}", 12f, FontWeight.ExtraBold, Pal.dim, tracking = 1.4f)
                    Spacer(Modifier.weight(1f))
                    // Skip is hidden on the last page; elsewhere it sets touring directly, leaving
                    // the remaining pages unvisited and any pending look draft uncommitted.
                    if (step != maxStep) BodyText("Skip setup", 14f, FontWeight.SemiBold, Pal.dim,
                        Modifier.clip(RoundedCornerShape(8.dp)).clickable { Onboard.touring = true }.padding(4.dp))
                }
                  // progress track
                  BoxWithConstraints(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.12f))) {
                      // Bar width is the done fraction of the track, counting the current page: on
                      // a 360dp track at step index 2 it is 360 × 3 / 11 ≈ 98.2dp. The 8dp floor
                      // only matters on a very narrow track.
                      val w = maxOf(8f, maxWidth.value * (step + 1) / setupSteps.size)
                      Box(Modifier.width(w.dp).height(6.dp).clip(CircleShape).background(Brush.verticalGradient(listOf(Pal.accent, Pal.accent.copy(alpha = 0.8f)))))
                  }
            }
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
                // Every page except welcome gets the icon, title and subtitle header from its
                // setupSteps entry.
                if (step != S_WELCOME) StepHeader(data)
                // The else branch is the summary page (S_SUMMARY). Its jump callback sets
                // editingFromSummary before moving, so the target page's main button reads "Back
                // to summary" and returns there.
                when (step) {
                    S_WELCOME -> WelcomeStep()
                    S_YOU -> YouStep()
                    S_STYLE -> StyleStep()
                    S_LOOK -> LookStep()
                    S_UNITS -> UnitsStep()
                    S_RIDING -> RidingStep()
                    S_SCREEN -> ScreenStep()
                    S_SAFETY -> SafetyStep()
                    S_EXTRAS -> ExtrasStep()
                    S_PERMISSIONS -> PermissionsStep()
                    else -> SummaryStep { target -> Onboard.editingFromSummary = true; go(step, target) }
                }
            }
            Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // One corner radius from Look is shared by the Back and main buttons so they
                // match.
                val r = Look.radius(16f)
                if (step != S_WELCOME) {
                    // Back commits any look draft first, then moves one page back, clamped at 0.
                    // It leaves editingFromSummary unchanged, so after a summary jump the main
                    // button still returns to the summary.
                    Row(Modifier.height(54.dp).clip(RoundedCornerShape(r.dp)).background(Pal.card)
                        .clickable { applyLookDraft(step); go(step, maxOf(0, step - 1)) }.padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Ico("chevron.left", 18.dp, Color.White); BodyText("Back", 15f, FontWeight.Bold, Color.White, maxLines = 1)
                    }
                }
                // The main button fills the width left over by Back and grows taller if its label
                // wraps, with a 54dp minimum.
                Box(Modifier.weight(1f).heightIn(min = 54.dp).clip(RoundedCornerShape(r.dp))
                    .background(Brush.verticalGradient(listOf(Pal.accent, Pal.accent.copy(alpha = 0.82f))))
                    .clickable { Fx.haptic("light"); applyLookDraft(step)
                        // Order matters: on the last page the button starts touring; otherwise a
                        // pending summary edit wins over normal advance, clearing the flag and
                        // going straight to maxStep; otherwise it moves one page forward.
                        // applyLookDraft runs first in every case.
                        if (step == maxStep) { Onboard.touring = true } else if (Onboard.editingFromSummary) { Onboard.editingFromSummary = false; go(step, maxStep) } else { go(step, step + 1) } },
                    contentAlignment = Alignment.Center) {
                    // The checks run in order, so the welcome and summary labels take precedence
                    // over "Back to summary"; on the summary page the flag has already been
                    // cleared anyway.
                    BodyText(when { step == S_WELCOME -> "Start setup"; step == S_SUMMARY -> "Show me around"; Onboard.editingFromSummary -> "Back to summary"; else -> "Next" },
                        18f, FontWeight.ExtraBold, Color.Black)
                }
            }
        }
    }
}

// On reaching step 3, applies the drafted look unless it is already the current one.
private fun applyLookDraft(target: Int) {
    // Both buttons call this with the page being left, not the page being entered, so the draft is
    // committed only when leaving the look page. Nulling the draft first means a later visit to
    // that page starts from Look.choice again.
    val draft = Onboard.draft
    if (target == S_LOOK && draft != null && draft != Look.choice) { Onboard.draft = null; Look.apply(draft) }
}

// Moves to another step, remembering whether that is forward.
private fun go(from: Int, to: Int) {
    // Direction is kept in Onboard.forward for whatever animates the page change; a move to the
    // same index counts as not forward.
    Onboard.forward = to > from
    Onboard.step = to
}

/**
 * These four helpers only get or set value on the given MutableState; a read made during
 * composition subscribes the caller just as a direct read would.
 */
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


/**
 * Page header: the setupSteps icon in an accent-tinted ring, then the centred title and a dimmed
 * subtitle.
 */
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

/**
 * Controlled single-line field: it shows only what the caller stores back from onValueChange, so
 * any characters the caller filters out never appear. The label is drawn in the same box, under
 * the text field, only while the value is empty, which makes it act as a placeholder.
 */
@Composable
private fun FieldBox(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    onValueChange: (String) -> Unit,
) {
    Box(
        Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.08f), shape = RoundedCornerShape(12.dp)).padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder disappears on the first keystroke and returns once the value is empty
        // again.
        if (value.isEmpty()) Text(label, color = Pal.faint, fontSize = 17.sp)
        BasicTextField(
            value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType),
            singleLine = true, cursorBrush = SolidColor(Pal.accent),
        )
    }
}

/**
 * Small icon-plus-text note; the icon is nudged down 2dp to line up with the first text line.
 */
@Composable
private fun Hint(icon: String, text: String, color: Color = Pal.dim) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Top alignment plus the 2dp nudge keeps the icon beside the first line when the text
        // wraps.
        Ico(icon, 14.dp, color, Modifier.padding(top = 2.dp))
        BodyText(text, 13f, FontWeight.SemiBold, color)
    }
}

/**
 * Options are id-to-label pairs and selected is an id; onPick receives the id. If selected matches
 * no id, no segment is shown as selected.
 */
@Composable
fun SegPicker(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    Box(Modifier.fillMaxWidth().padding(14.dp, 11.dp)) {
        Segmented(options, selected, { onPick(it) })
    }
}

/** A tappable rounded choice; lit when [on]. */
@Composable
private fun PickerPill(text: String, on: Boolean, onClick: () -> Unit) = BodyText(
    text, 14f, FontWeight.SemiBold, if (on) Color.Black else Pal.text, maxLines = 1,
    modifier = Modifier.clip(CircleShape).background(if (on) Pal.accent else Pal.card2).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
)

/** Rows of [labels], the [selected] one ticked; tapping one passes its index. */
@Composable
private fun ChoiceList(labels: List<String>, selected: Int, onPick: (Int) -> Unit) = labels.forEachIndexed { i, l ->
    if (i > 0) SDivider()
    // Each row after the first gets a divider above it. A selected index of -1, for example from a
    // failed indexOf, ticks no row.
    SRow(Modifier.clickable { onPick(i) }) {
        BodyText(l, 16f, FontWeight.Medium, modifier = Modifier.weight(1f))
        if (i == selected) Ico("checkmark", 15.dp, Pal.accent)
    }
}

// Adds or removes a speed widget in the saved settings.
private fun setWidget(w: SpeedWidget, ride: Boolean, on: Boolean) {
    // ride picks which saved layout is edited. Removing every copy first and then appending means
    // the list never holds duplicates, and turning a widget on moves it to the end. Turning off a
    // widget that is absent leaves the list as it was, but it is still re-encoded and announced.
    val cur = SpeedWidget.parse(if (ride) Cfg.speedWidgetsRide else Cfg.speedWidgets).toMutableList()
    cur.removeAll { it == w }
    if (on) cur.add(w)
    if (ride) Cfg.speedWidgetsRide = SpeedWidget.encode(cur) else Cfg.speedWidgets = SpeedWidget.encode(cur)
    // Announced on Bus for both on and off; callers that need AppCore.settingsChanged call it
    // themselves.
    Bus.changed()
}

// Bike colours the rider can pick from, as RGB hex strings.
val riderColorChoices = listOf(
    "FF6A00", "22D3EE", "34D399", "A78BFA",
    "F472B6", "FACC15", "F87171", "60A5FA",
)

@Composable
private fun WelcomeStep() {
    // Seconds from a shared clock; each tick recomposes this page and moves the gauge.
    val clockSeconds = rememberClockSeconds()
    // Oscillates between 0.08 and 0.92 around 0.5; at 0.9 radians per second, one full swing takes
    // about 2π / 0.9 ≈ 7 seconds.
    val live = (0.5 + 0.42 * sin(clockSeconds * 0.9)).toFloat()
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.padding(top = 6.dp).size(220.dp), contentAlignment = Alignment.Center) {
            // The demo gauge receives the oscillating value, with the flag icon layered on top in
            // the same centred box.
            GaugeArt(live, modifier = Modifier.size(220.dp))
            Ico("flag.checkered", 46.dp, Color.White)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BodyText(
                text = "Welcome to QuateRel",
                size = 32f,
                weight = FontWeight.ExtraBold,
                align = TextAlign.Center,
            )
            BodyText(
                text = "Let's set it up for the way you ride. About two minutes, and every choice can be changed later.",
                size = 16f,
                weight = FontWeight.Medium,
                color = Color.White.copy(alpha = 0.7f),
                align = TextAlign.Center,
            )
        }
        // Static list of what setup covers; each row is a tinted icon tile plus text.
        SCard("What we'll do") {
            WelcomeRow("creditcard.fill", Color(0xFFFF6900L), "Connect your HRY Pro+ display")
            WelcomeRow("heart.fill", Color(0xFFFF3D5AL), "Connect a heart-rate strap or watch (optional)")
            WelcomeRow("slider.horizontal.3", Color(0xFF22D3EEL), "Tune the gauge, badge and sounds")
            WelcomeRow("person.fill", Color(0xFFA78BFAL), "Pick your display name and bike colour")
        }
    }
}

/**
 * Icon tile and a label that takes the remaining width; it is internal, so code outside this file
 * can use the same row.
 */
@Composable
internal fun WelcomeRow(icon: String, color: androidx.compose.ui.graphics.Color, text: String) {
    SRow {
        IconTile(icon, color)
        BodyText(text, size = 16f, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun YouStep() {
    // The three fields are seeded from Cfg once, when the page enters composition. Every edit
    // writes both the local state and Cfg, then calls settingsChanged, so the preview card updates
    // on the same keystroke.
    var name by remember { mutableStateOf(Cfg.riderName) }
    var bike by remember { mutableStateOf(Cfg.riderBike) }
    var color by remember { mutableStateOf(Cfg.riderColor) }
    val nameNow = name.trim()
    // Avatar letter: first character of the trimmed name, or "?" when empty
    val initial = if (nameNow.length == 0) "?" else nameNow.take(1).uppercase(Locale.ROOT)
    // Live profile preview: the initial on the chosen colour, plus the name and bike with
    // placeholders when empty.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.card(16),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.size(60.dp).background(hexColor(color), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            BodyText(initial, 26f, FontWeight.ExtraBold, Color.Black.copy(alpha = 0.75f))
        }
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The untrimmed name is shown here, so a name of only spaces shows blank while the
            // avatar shows "?".
            val nameText = name
            val bikeText = bike
            BodyText(
                if (nameText.length == 0) "Your name" else nameText,
                22f,
                FontWeight.ExtraBold,
                if (nameText.length == 0) Pal.dim else Color.White,
                maxLines = 1
            )
            BodyText(
                if (bikeText.length == 0) "Your bike" else bikeText,
                14f,
                FontWeight.SemiBold,
                Pal.dim,
                maxLines = 1
            )
        }
    }
    SCard(title = "Your name") {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The name is saved exactly as typed, spaces included; only the avatar letter trims
            // it.
            FieldBox(
                label = "First name or nickname",
                value = name,
                capitalization = KeyboardCapitalization.Words,
                onValueChange = { value ->
                    name = value
                    Cfg.riderName = value
                    AppCore.settingsChanged()
                    Unit
                }
            )
        }
    }
    SCard(title = "Your bike", subtitle = "Optional. Your riding group sees it.") {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The bike is optional; an empty value makes the preview show "Your bike" and the
            // summary drop the bike part.
            FieldBox(
                label = "e.g. KTM 250 SX-F",
                value = bike,
                capitalization = KeyboardCapitalization.Words,
                onValueChange = { value ->
                    bike = value
                    Cfg.riderBike = value
                    AppCore.settingsChanged()
                    Unit
                }
            )
        }
    }
    SCard(title = "Your colour", subtitle = "Your dot on other riders' maps.") {
        val modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 13.dp)
        androidx.compose.foundation.layout.Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One 34dp circular swatch per choice, in a row that scrolls horizontally when eight
            // do not fit.
            val colorChoices = riderColorChoices
            var idx = 0
            val n = colorChoices.size
            while (idx < n) {
                val hex = colorChoices[idx]
                val colorNow = color
                idx++
                val isSelected = hex.equals(colorNow, ignoreCase = true)
                // Clipping before the background keeps the tap ripple circular; the selected
                // swatch gets a 3dp white ring and the others a zero-width border.
                val swatch = Modifier.size(34.dp).clip(CircleShape).background(hexColor(hex), CircleShape)
                androidx.compose.foundation.layout.Box(
                    modifier = swatch.border(
                        width = (if (isSelected) 3f else 0f).dp,
                        color = Color.White,
                        shape = CircleShape
                    ).clickable {
                        // Updating the local state as well as Cfg moves the ring and recolours the
                        // avatar at once.
                        color = hex
                        Cfg.riderColor = hex
                        AppCore.settingsChanged()
                    }
                )
            }
        }
    }
}



// ===================== style step



/** Apply a style's bundle of settings. */
private fun applyPreset(id: String) {
    // Records the style as chosen; nothing here removes it, so a tapped card stays ticked. Presets
    // overwrite each other's shared keys in tap order: tapping race then cruise leaves
    // speakTopSpeed false, shiftOn false and PowerSaver.auto true, while countdownSecs stays at 5
    // because cruise does not touch it.
    Onboard.presets = Onboard.presets + id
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
            // solo turns crash detection on through the live tracker, not Cfg, and silences lap
            // announcements, so tapping solo after cruise or race turns lap calls back off.
            AppCore.tracker.crash.enabled = true; CrashCfg.lowSpeedFalls = true
            CrashCfg.photoPromptOn = true; CrashCfg.sirenOn = true
            // The crash countdown here is a Double in seconds, separate from the Int
            // Cfg.countdownSecs that race sets.
            CrashCfg.countdownSeconds = 30.0; Cfg.announceLaps = false
            PowerSaver.auto = true; Cfg.lapRingOn = true
        }
    }
    // Every preset tap ends with a haptic and a settings notification, even when re-tapping an
    // already ticked style.
    Fx.haptic("medium")
    AppCore.settingsChanged()
}

@Composable
private fun StyleStep() {
    // Each card's tick comes from Onboard.presets, and tapping re-applies the preset even when it
    // is already ticked.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        run {
            styleOptions.forEach { style ->
                val on = style.id in Onboard.presets
                // One shape from Look serves for both border and clip, so the accent outline
                // follows the same corners as the ripple.
                val shape = Look.shape(22f)
                Row(
                    Modifier.fillMaxWidth().cardSurface()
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
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        BodyText(style.title, 18f, weight = FontWeight.ExtraBold, color = Color.White)
                        BodyText(style.text, 13f, weight = FontWeight.Medium, color = Pal.dim)
                    }
                    Ico(
                        if (on) "checkmark.circle.fill" else "circle", 24.dp,
                        if (on) Pal.accent else Color.White.copy(alpha = 0.25f)
                    )
                }
            }
            // Choosing no style is fine: the page only writes settings when a card is tapped.
            Hint("info.circle", "Pick one, two or all three. They just switch on a few " +
                    "settings. The next screens let you fine-tune, or skip this and set " +
                    "everything yourself.")
        }
    }
}

@Composable
private fun LookStep() {
    // The page works on the draft if one exists, otherwise on the live choice. Each tap stores
    // w.copy with one field changed, so edits accumulate, for example accent then background, and
    // nothing reaches Look until applyLookDraft commits it.
    val w = Onboard.draft ?: Look.choice
    // The preview reads the same draft, so every tap is shown before it is committed.
    LookPreview(w)
    SCard("Accent colour") {
        // Resolve a real width for the swatches.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(14.dp, 11.dp)) {
            // Sized for eight swatches with seven 10dp gaps: at a 320dp width each is (320 − 70) /
            // 8 = 31.25dp wide.
            val swatch = (maxWidth - 10.dp * 7) / 8
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (c in Look.accents) {
                    val on = w.accent == c.id
                    val shape = RoundedCornerShape(10.dp)
                    Box(
                        Modifier
                            .size(swatch, 26.dp)
                            .clip(shape)
                            .background(Brush.linearGradient(listOf(c.main, c.main.copy(alpha = 0.78f))), shape)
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
            // Background tiles share the row equally through weight, whatever the count.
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
        // Gauge styles are offered as id-to-name pairs; the draft stores the id.
        SegPicker(Look.gaugeStyles.map { it.id to it.name }, w.gauge) { new ->
            Onboard.draft = w.copy(gauge = new)
        }
    }
}

@Composable
private fun UnitsStep() {
    // Applies the unit settings inside Cfg before announcing the change, so listeners see the
    // derived values already updated.
    fun changed() {
        Cfg.applyUnits()
        AppCore.settingsChanged()
    }

    // Read so this step recomposes when settings change.
    AppCore.rev
    // The picker id is derived from two settings: useMph wins, then speedUnitV4 if it is "kn" or
    // "ms", else "kmh". With useMph false and speedUnitV4 empty, the page shows km/h.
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
            // km/h and mph both store an empty speedUnitV4; only useMph tells them apart.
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
                // An unrecognised saved distance unit is shown as metric without being rewritten;
                // the setting only changes when the user picks.
                SegPicker(
                    listOf("metric" to "metric", "imperial" to "miles/in", "fraction" to "ft/1/16"),
                    if (Cfg.distanceUnit in listOf("metric", "imperial", "fraction")) Cfg.distanceUnit else "metric",
                ) { Cfg.distanceUnit = it; changed() }
            }
            Column(Modifier.weight(1f).fillMaxWidth(0f)) {
                Text("Temperature", fontSize = 15.sp, color = Color.White)
                SegPicker(
                    listOf("c" to "°C", "f" to "°F"),
                    if (Cfg.tempF) "f" else "c",
                ) { Cfg.tempF = (it == "f"); changed() }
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
                // If fuelBooster holds neither "range" nor "tank", no segment is shown as
                // selected.
                SegPicker(listOf("range" to "Range", "tank" to "Tank L"), Cfg.fuelBooster) { v ->
                    Cfg.fuelBooster = v
                    // Switching to tank mode without a positive tank size seeds 13.0 litres and a
                    // start band of 1.0; an existing positive size is kept.
                    if (v == "tank" && Cfg.tankLitres <= 0) { Cfg.tankLitres = 13.0; Cfg.fuelStartBand = 1.0 }
                    changed()
                }
            }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column {
                    Text("Calibrate km/L", fontSize = 15.sp, color = Color.White)
                    // The calibration field is editable only in range mode and the tank field only
                    // in tank mode. Both keep just digits and dots and cap the text at six
                    // characters, so typing "12,5" is stored as "125", and repeated dots are kept.
                    TextField(value = Cfg.fuelCalibKmL, enabled = Cfg.fuelBooster != "tank",
                        onValueChange = { Cfg.fuelCalibKmL = it.filter { c -> c.isDigit() || c == '.' }.take(6); changed() },
                        singleLine = true, modifier = Modifier.width(120.dp), shape = RoundedCornerShape(8.dp),
                        colors = plainFieldColors)
                }
                Column {
                    Text("Tank L", fontSize = 15.sp, color = Color.White)
                    TextField(value = Cfg.fuelTankL, enabled = Cfg.fuelBooster == "tank",
                        onValueChange = { Cfg.fuelTankL = it.filter { c -> c.isDigit() || c == '.' }.take(6); changed() },
                        singleLine = true, modifier = Modifier.width(90.dp), shape = RoundedCornerShape(8.dp),
                        colors = plainFieldColors)
                }
            }
        }
    }
}

/** Slider that snaps to multiples of [step] within [range]. */
@Composable
fun PlainSlider(value: Double, range: ClosedFloatingPointRange<Double>, step: Double, onChange: (Double) -> Unit) {
    // steps counts the inner stops the slider shows, one fewer than the number of intervals: a
    // range of 0..100 with step 5 gives 20 intervals and 19 steps. It drops to 0 when step is as
    // wide as the range.
    val steps = (((range.endInclusive - range.start) / step).toInt() - 1).coerceAtLeast(0)
    // Snapping happens again on every change: with start 0 and step 5, a drag to 47 gives
    // round(9.4) = 9, so 45. coerceIn keeps a rounded value at the top from passing the end of the
    // range.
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

@Composable
private fun RidingStep() {
    AppCore.rev
    // Seeded once from the saved target; zero or negative shows an empty field.
    var targetText by remember {
        mutableStateOf(if (Cfg.targetLapSeconds > 0) fmtG(Cfg.targetLapSeconds) else "")
    }

    SCard("Gauge top end", "The gauge fills up to this. Pick a bit above your usual top speed.") {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Preset values are in the same units as Cfg.gaugeMax; each pill shows its name and
            // value.
            val presets = listOf(90 to "Cruise", 120 to "Road", 160 to "Track", 200 to "On the edge")

            // Snap an existing saved value to a preset by clear margin; anything else stays "custom".
            fun nearestPreset(v: Double): Int? {
                // Matches a value to the closest preset within 20. 135 matches 120; 180 ties
                // between 160 and 200, and minByOrNull keeps the first, 160; 230 is 30 from 200,
                // so it stays custom. Non-positive values never match. The preset list is fixed
                // and non-empty, so the !! always has a value here.
                if (v <= 0) return null
                return presets.minByOrNull { abs(it.first - v) }!!
                    .takeIf { abs(it.first - v) <= 20 }?.first
            }

            // The pill selection and custom text are remembered without a key, so they reflect the
            // saved value from when the page was opened.
            var selected by remember { mutableStateOf(nearestPreset(Cfg.gaugeMax)) }
            var customText by remember {
                // The custom field is filled only when the saved value matches no preset.
                mutableStateOf(if (selected == null && Cfg.gaugeMax > 0) fmtG(Cfg.gaugeMax) else "")
            }

            // Pill path: it saves the value and clears the custom text, because a pill value
            // always matches its own preset.
            fun apply(v: Double) {
                Cfg.gaugeMax = v
                selected = nearestPreset(v)
                customText = if (selected == null) fmtG(v) else ""
                AppCore.settingsChanged()
            }

            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Pill labels read like "Track · 160"; the one equal to selected is lit.
                for ((v, label) in presets) PickerPill("$label · $v", selected == v) { apply(v.toDouble()) }
            }
            // Every parsable keystroke is saved at once, so typing 150 saves 1, then 15, then 150.
            // The typed text is kept even when it lands within 20 of a preset, so entering 125
            // lights the Road pill while the field still shows 125. Text that does not parse, such
            // as "" or ".", leaves gaugeMax unchanged.
            FieldBox(
                "Custom top end", customText, KeyboardType.Decimal,
                onValueChange = { t ->
                    customText = t.filter { it.isDigit() || it == '.' }
                    customText.toDoubleOrNull()?.let { v ->
                        Cfg.gaugeMax = v
                        // Only the pill highlight follows typed input; the typed text itself is
                        // left as entered.
                        selected = nearestPreset(v)
                        AppCore.settingsChanged()
                    }
                },
            )
            BodyText("Pick a preset or type one. Fine-tune any time in Lap settings.", 12f, color = Pal.dim)
        }
    }

    SCard("Laps") {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp)) {
            BodyText("Laps are counted each time you cross the start line.", 12f, color = Pal.dim)
        }
    }

    // Cleaning examples: "62,5" becomes "62.5", "1.2.3" becomes "1.23", and "abc" becomes an empty
    // field that saves 0.0, meaning no target. Minus signs are dropped, so the max only guards the
    // parse result.
    SCard("Target lap time", "Optional. In seconds, for example 62.5. Leave empty for none. You get pace calls against it.") {
        Box(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), contentAlignment = Alignment.TopStart) {
            FieldBox(
                "Target in seconds", targetText, KeyboardType.Decimal, onValueChange = { text ->
                    // Accept a comma as decimal separator, keep only digits and the first dot.
                    val f = text.replace(',', '.')
                    var seenDot = false
                    val cleaned = buildString {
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

    // Labels come from Handedness.entries while the ticked index comes from Handedness.all, so
    // both must list the modes in the same order. A tap reinstalls the main UI and notifies,
    // instead of calling settingsChanged.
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
    // Widgets not listed fall to blue, and FLAG and NOW_PLAYING share red.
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
    AppCore.rev
    // rideMode picks which saved layout is shown and edited, the same flag setWidget receives, so
    // toggles read and write the same list.
    val rideMode = Cfg.rideMode
    // The active set is parsed once per composition; the toggles reflect new writes only after the
    // page recomposes.
    val active = SpeedWidget.parse(if (rideMode) Cfg.speedWidgetsRide else Cfg.speedWidgets)

    @Composable
    fun group(title: String, blurb: String?, widgets: List<SpeedWidget>) {
        SCard(title, blurb) {
            for ((i, w) in widgets.withIndex()) {
                if (i > 0) SDivider()
                // Enabling JUMPS also turns on jump detection. Turning any widget off only removes
                // it from the layout; lean sensing and jump detection stay on.
                SettingToggle(w.title, w.blurb, w.icon, widgetColor(w), w in active) { on2 ->
                    // Toggle a screen on the layout for whichever mode the user is editing. Turning
                    // LEAN on also enables the tilt sensor so it actually updates.
                    setWidget(w, rideMode, on2)
                    if (on2) {
                        if (w == SpeedWidget.LEAN) AppCore.tracker.attitude.enabled = true
                        if (w == SpeedWidget.JUMPS) Cfg.jumpDetection = true
                        AppCore.settingsChanged()
                    }
                }
            }
        }
    }

    // Card order follows these calls; every widget offered here needs a widgetColor entry or it
    // falls back to blue.
    group("Racing", null, listOf(SpeedWidget.PREDICTED, SpeedWidget.TARGET, SpeedWidget.TOP_SPEED, SpeedWidget.LEADERBOARD))
    group("Friends", null, listOf(SpeedWidget.RIDERS, SpeedWidget.FLAG))
    group(
        "Bike",
        "Lean angle needs the phone on the handlebars, screen facing you. Calibrate it with the bike upright in Settings > Lean and wheelies. Lean and jump numbers are estimates.",
        listOf(SpeedWidget.JUMPS, SpeedWidget.LEAN, SpeedWidget.FUEL, SpeedWidget.NOW_PLAYING),
    )
    group("Phone", null, listOf(SpeedWidget.BATTERY, SpeedWidget.HEAT))

    // The hint wording depends on mode, so the user knows which of the two box sets they are
    // editing.
    Hint("hand.draw", if (rideMode) "You're in ride mode, so these are your ride boxes. Lap mode keeps its own set. Tap Edit speed screen on the Speed tab to reorder or resize." else "Lap mode and ride mode each keep their own boxes. Tap Edit speed screen on the Speed tab to reorder or resize them.")
}

// Onboarding safety step: crash detection, its text contacts and the cancel word.
@Composable
private fun SafetyStep() {
    // Read so this page recomposes when settings change, including the crash toggle and checklist.
    AppCore.rev

    // The tracker's live crash object: its enabled flag drives both the hero card and whether the
    // other cards are shown.
    val crash = AppCore.tracker.crash
    val ctx = LocalContext.current
    // The local field state is seeded once from saved settings; edits then write through on every
    // keystroke.
    var contacts by remember { mutableStateOf(Cfg.crashContacts) }
    var cancelWord by remember { mutableStateOf(VoiceCfg.safeWordCancel) }

    // The hero card's colour, title and switch all follow crash.enabled, and toggling writes
    // straight to the tracker.
    StatusHeroCard(
        "exclamationmark.shield.fill",
        if (crash.enabled) Pal.good else Sys.orange,
        if (crash.enabled) "Crash detection is on" else "Crash detection is off",
        "Recommended. If you crash and stay still, a siren counts down, then " +
            "TrailMate texts your contact and warns your group.",
        crash.enabled,
        onToggle = {
            crash.enabled = it
            AppCore.settingsChanged()
        },
    )

    // Turning detection off hides these cards but keeps the saved contacts and sub-options.
    if (crash.enabled) {
        SCard(
            title = "Crash text contacts",
            footer = "This is how the alert text gets sent, with no tap. " +
                "Phone numbers, separated by commas.",
        ) {
            Box(
                Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Contacts are saved raw on each keystroke, and the crash checklist is
                // re-evaluated against the new text; no settingsChanged call is made here.
                FieldBox(
                    label = "Phone numbers",
                    value = contacts,
                    keyboardType = KeyboardType.Phone,
                    capitalization = KeyboardCapitalization.None,
                    onValueChange = {
                        contacts = it
                        Cfg.crashContacts = it
                        crash.refreshChecklist()
                    },
                )
            }
            // Shown only while the text permission is missing. If no main activity is found, the
            // safe call makes the tap do nothing.
            if (!AppCore.hasSmsPermission()) {
                SDivider()
                SettingButton(
                    "Allow sending texts",
                    subtitle = "Android asks once",
                    icon = "message.fill",
                    tint = Sys.green,
                    onClick = { ctx.findMainActivity()?.askSms() },
                )
            }
        }

        SCard("Before the alert goes out") {
            ChecklistRows()
        }

        SCard(
            title = "Less common",
            footer = "Low-speed falls can false-alarm, so test them before you trust them. " +
                "More in Settings > Crash detection.",
        ) {
            // These sub-options notify through Bus.changed rather than AppCore.settingsChanged.
            SettingToggle(
                "Catch low-speed falls",
                subtitle = null,
                icon = "figure.fall",
                tint = Sys.purple,
                on = CrashCfg.lowSpeedFalls,
                onChange = { CrashCfg.lowSpeedFalls = it; Bus.changed() },
            )
            SDivider()
            SettingToggle(
                "Ask for a crash photo",
                subtitle = "Afterwards, for the record",
                icon = "camera.fill",
                tint = Sys.blue,
                on = CrashCfg.photoPromptOn,
                onChange = { CrashCfg.photoPromptOn = it; Bus.changed() },
            )
            SDivider()
            Box(
                Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The field keeps the raw text while the saved word is trimmed: typing " stop "
                // stores "stop".
                FieldBox(
                    label = "Safe word to cancel (optional)",
                    value = cancelWord,
                    capitalization = KeyboardCapitalization.None,
                    onValueChange = {
                        cancelWord = it
                        VoiceCfg.safeWordCancel = it.trim()
                    },
                )
            }
        }
    }
}

/* ---- extras step ---- */

/** Tells the app an extras setting changed, as the Extras step's rows do. */
internal fun extrasStepChanged() = AppCore.settingsChanged()

@Composable private fun ExtrasStep() {
    // Same notification as extrasStepChanged, kept local for the rows below.
    fun changed() { AppCore.settingsChanged() }
    // rev is never used; the read only makes the rows re-check their AppCore getters after a
    // change.
    val rev = AppCore.rev
    SCard("Rider group", footer = "Share your spot with friends using one code. Set it up in Settings > Rider group.") {
        // The On/Off value reflects AppCore.riderConfigured; setup itself happens on the pushed
        // group screen.
        SNavRow("Set up the rider group", icon = "person.3.fill", tint = Sys.purple, value = if (AppCore.riderConfigured()) "On" else "Off") { Nav.push(Dest.Group) }
    }
    SCard("Shift light") {
        // Shift and several other flags are kept as "1" or "0" strings behind AppCore getters and
        // setters, so every toggle converts both ways.
        SettingToggle("Enable", on = AppCore.ghostShiftEnabled() == "1") { AppCore.setGhostShiftEnabled(if (it) "1" else "0"); changed() }
        // The field text is seeded once, and every keystroke is kept in it; only text that
        // parseNum accepts is saved, so partial input like "" leaves the stored top speed
        // unchanged.
        var shiftText by remember { mutableStateOf(fmtG(AppCore.ghostShiftMax())) }
        SettingNumberField("Light top speed (km/h)", value = shiftText) { t -> shiftText = t; t.parseNum()?.let { AppCore.setGhostShiftMax(it); changed() } }
    }
    SCard("Sound and voice") {
        // Sound and voice are separate string flags, toggled independently.
        SettingToggle("Sound", on = AppCore.sound() == "1") { AppCore.setSound(if (it) "1" else "0"); changed() }
        SettingToggle("Voice feedback", on = AppCore.voice() == "1") { AppCore.setVoice(if (it) "1" else "0"); changed() }
    }
    SCard("Weather", footer = "Looks up the weather once per session and saves it with the ride. Sends your position, rounded to about 1 km, to open-meteo.com.") {
        SettingToggle("Save weather with rides", on = AppCore.weather() == "1") { AppCore.setWeather(if (it) "1" else "0"); changed() }
    }
    // Battery saving is a plain Boolean in AppCore, unlike the string flags above.
    SCard("Battery") { SettingToggle("Save battery", on = AppCore.eco()) { AppCore.setEco(it); changed() } }
    SCard("Tips") {
        Hint("lightbulb.fill", "Pause zones silence the timer and speed while you hold still, so calls and warm-ups don't inflate your average.")
        Hint("hand.raised.fill", "Swipe a lap row to delete it. Tap a lap to name it. Swipe a ride in the Rides list to delete the whole session. Change any setting here later on the Settings tab (switch it to Advanced to see all of them).")
    }
}

/* ---- permissions step ---- */

@Composable private fun PermissionsStep() {
    // rev is never used; the read recomposes the page so each grant is checked again after a
    // change.
    val rev = AppCore.rev
    val ctx = LocalContext.current
    // Without a main activity, the notification, microphone and camera rows read as not granted,
    // and their taps do nothing.
    val act = ctx.findMainActivity()
    val notifOk = act?.hasNotifications() ?: false
    val micOk = act?.hasPermission(Manifest.permission.RECORD_AUDIO) ?: false
    val camOk = act?.hasPermission(Manifest.permission.CAMERA) ?: false
    val smsOk = AppCore.hasSmsPermission()
    val musicOk = NowPlaying.allowed()
    val locOk = AppCore.hasLocationPermission()

    SCard("Location", footer = "Needed for speed and laps. Choose \"Allow all the time\" in the phone's settings if you want rides to keep recording with the screen off.") {
        // Once location is granted, a chip replaces the request row.
        if (locOk) SRow { Chip("Granted", Pal.good) }
        else PermissionRow("Allow location", "location.fill", Sys.blue, false) { act?.askLocation() }
    }
    SCard("Notifications", footer = "Crash alerts and check-ins.") {
        // The empty result callback means this page reacts to a grant only on its next
        // recomposition.
        PermissionRow("Allow notifications", "bell.fill", Sys.red, notifOk) { act?.askPermission(Manifest.permission.POST_NOTIFICATIONS) {} }
    }
    SCard("Texts", footer = "Sends the crash text to your contacts with no tap.") {
        PermissionRow("Allow sending texts", "message.fill", Sys.green, smsOk) { act?.askSms() }
    }
    SCard("Microphone and speech", footer = "For voice commands and the safe word. Skip if you don't use them.") {
        PermissionRow("Allow microphone and speech", "mic.fill", Sys.indigo, micOk) { act?.askPermission(Manifest.permission.RECORD_AUDIO) {} }
    }
    SCard("Camera", footer = "For scanning group QR codes and crash photos.") {
        PermissionRow("Allow camera", "camera.fill", Sys.blue, camOk) { act?.askPermission(Manifest.permission.CAMERA) {} }
    }
    SCard("Music", footer = "For the Now playing box. Android shows what's playing through notification access.") {
        // Music access opens the system notification-access screen instead of a permission dialog.
        PermissionRow("Allow music access", "music.note", Sys.red, musicOk) { act?.let { NowPlaying.openAccessSettings(it) } }
    }
    // The Motion card has no rows; only its footer is shown.
    SCard("Motion", footer = "Lean angle, jumps and crash detection use the motion sensors. Android doesn't ask for those.") { }
    Hint("info.circle", "Skipped one? No problem. Android asks again when you first use the feature.")
}

@Composable
private fun PermissionRow(
    title: String, icon: String, color: Color, done: Boolean, onClick: () -> Unit,
) {
    // A done row cannot be tapped and shows "Done" with a green tick in place of its title and
    // chevron.
    SRow(Modifier.clickable(enabled = !done, onClick = onClick)) {
        IconTile(icon = icon, tint = color)
        BodyText(if (done) "Done" else title, 16f, FontWeight.SemiBold, Color.White,
            Modifier.weight(1f))
        Ico(if (done) "checkmark.circle.fill" else "chevron.right",
            size = if (done) 20.dp else 13.dp,
            color = if (done) Pal.good else Pal.dim)
    }
}

/** Review and re-entry. Each row can jump back so any choice is fixable. */
@Composable
private fun SummaryStep(jump: (Int) -> Unit) {
    AppCore.rev
    val tr = AppCore.tracker
    // Lists the extras that are on, in a fixed order: shift light and weather on gives "shift
    // light, weather"; none on gives "None switched on".
    val extrasOn = listOfNotNull(
        if (Cfg.shiftOn) "shift light" else null,
        if (VoiceCfg.control) "voice" else null,
        if (Cfg.groupOn) "group" else null,
        if (Cfg.logWeather) "weather" else null,
    ).joinToString(", ").ifEmpty { "None switched on" }
    // Reads the same mode-dependent layout that ScreenStep edits.
    val boxes = SpeedWidget.parse(
        if (Cfg.rideMode) Cfg.speedWidgetsRide else Cfg.speedWidgets)
    var cnt = boxes.size
    // Shows at most three titles: five boxes give the first three titles and " and 2 more".
    val boxesText = if (cnt == 0) "No boxes" else {
        var s = boxes.take(3).joinToString(", ") { it.title }
        if (cnt > 3) s += " and ${cnt - 3} more"
        s
    }
    val nameStr = Cfg.riderName

    SCard("You and your look", null) {
        // The bike is appended after " · " only when set. An empty name shows "No name yet" and
        // turns the row orange.
        SummaryRow(S_YOU, "person.crop.circle.fill", Sys.blue, "Rider",
            if (nameStr.isEmpty()) "No name yet" else
                nameStr + (if (Cfg.riderBike.isEmpty()) "" else " · ${Cfg.riderBike}"),
            nameStr.isEmpty(), jump)
        SDivider()
        // Reads the committed Look.choice, since leaving the look page has already applied any
        // draft. An accent id with no match shows "Ice"; the gauge id is shown with its first
        // letter uppercased.
        SummaryRow(S_LOOK, "paintpalette.fill", Sys.purple, "Look",
            (Look.accents.firstOrNull { it.id == Look.choice.accent }?.name ?: "Ice") +
                " · ${Look.choice.gauge.replaceFirstChar { it.uppercase() }} gauge",
            false, jump)
        SDivider()
        // The speed part comes from Units.speedUnit, and the length part from Cfg.useFeet.
        SummaryRow(S_UNITS, "ruler.fill", Sys.gray, "Units",
            "${Units.speedUnit()} · ${if (Cfg.useFeet) "feet" else "metres"}",
            false, jump)
    }

    SCard("Riding", null) {
        // The gauge top is formatted through Units.speed, so it follows the chosen speed unit.
        SummaryRow(S_RIDING, "speedometer", Sys.green, "Gauge and laps",
            "Top ${Units.speed(Cfg.gaugeMax)} · laps " +
                (if (Cfg.announceLaps) "spoken" else "silent") +
                " · ghost " + (if (Cfg.showGhost) "on" else "off"), false, jump)
        SDivider()
        SummaryRow(S_SCREEN, "rectangle.grid.2x2.fill", Sys.cyan, "Speed screen",
            boxesText, false, jump)
        SDivider()
        // Also jumps to the speed screen page, where the lean and jump widgets are toggled.
        SummaryRow(S_SCREEN, "bicycle", Sys.teal, "Lean and jumps",
            "Lean " + (if (tr.attitude.enabled) "on" else "off") +
                " · jump detection " + (if (Cfg.jumpDetection) "on" else "off"), false, jump)
    }

    SCard("Safety and extras", null) {
        // The row turns orange while crash detection is off.
        SummaryRow(S_SAFETY, "exclamationmark.shield.fill", Sys.red, "Crash detection",
            if (tr.crash.enabled) "On" else "Off", !tr.crash.enabled, jump)
        SDivider()
        SummaryRow(S_EXTRAS, "sparkles", Sys.yellow, "Extras", extrasOn, false, jump)
    }

    Hint("arrow.triangle.2.circlepath",
        "Anything here can be changed later in Settings. Settings > Run setup again brings this back.")
}

/** One row of the review summary: icon · title · value · chevron; tapping it jumps to step [idx]. */
@androidx.compose.runtime.Composable
private fun SummaryRow(idx: Int, sym: String, tint: Color, title: String, value: String, warn: Boolean, goto: (Int) -> Unit) =
    SRow(Modifier.clickable { goto(idx) }) {
        IconTile(sym, if (warn) Sys.orange else tint)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BodyText(title, 15f, FontWeight.Bold, Color.White)
            BodyText(value, 13f, FontWeight.Medium, if (warn) Sys.orange else Pal.dim)
        }
        Ico("chevron.right", 12.dp, Pal.faint)
    }

/** Replays the first-run setup; when finished, resets the onboarding flow and navigates back. */
@Composable
fun SetupReplayScreen() {
    // On finish, the onboarding state is reset first and then the screen is popped, so the next
    // replay starts from a clean flow.
    FirstRunFlow(onFinished = {
        Onboard.resetFlow()
        Nav.pop()
    })
}
