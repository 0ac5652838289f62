/*
 * Builds the Compose screens for editing a bike setup and for comparing sessions.
 * SetupEditorContent holds no setup of its own: each edit is sent to onChange as a copy of the
 * SetupInfo it was given, with one field replaced. BikeSetupScreen keeps that result in local
 * state and in SetupInfo.current. SessionSetupScreen writes it into the matching stored session
 * and then calls Bus.changed. CompareSetupsScreen lets the user pick two sessions that have laps,
 * shows their lap figures and setup fields side by side, and then ranks up to five of the fastest
 * sessions that have a saved setup.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaterel.core.Bus
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.SetupInfo
import com.quaterel.core.Units
import com.quaterel.core.averageLap
import com.quaterel.core.consistencyScore
import com.quaterel.core.fmtLap

import kotlin.math.abs
import kotlin.math.floor

// ===============================================================
//  BIKE SETUP - the setup editor shared by the settings page and
//  the per-session page, the dedicated Settings page, and the
//  compare-setups page
// ===============================================================

private val conditions: List<Triple<String, String, String>> = listOf(
    Triple("", "Not set", "questionmark"),
    Triple("Dry", "Dry", "sun.max.fill"),
    Triple("Hardpack", "Hardpack", "road.lanes"),
    Triple("Loose", "Loose", "aqi.medium"),
    Triple("Muddy", "Muddy", "drop.fill"),
    Triple("Wet", "Wet", "cloud.rain.fill"),
    Triple("Rutted", "Rutted", "water.waves"),
)

/**
 * Turns an optional number into field text. Null gives an empty string, which callers show as a
 * "--" placeholder. A whole number drops its decimals, so 13.0 gives "13". Any other value is
 * formatted with one decimal, so 12.5 gives "12.5".
 */
internal fun numText(v: Double?): String = when {
    v == null -> ""
    v == floor(v) -> v.toInt().toString()
    else -> "%.1f".format(v)
}

/** A round stepper button that shows its sign as text. */
@Composable
private fun StepBtn(sign: String, onClick: () -> Unit) {
    // A 34 dp circle on a faint white fill. The whole circle is the click target, and the sign is
    // centred inside it.
    Box(
        Modifier.size(34.dp).background(Color.White.copy(alpha = 0.09f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { BodyText(sign, 18f, FontWeight.Bold, Pal.accent, maxLines = 1) }
}

/**
 * A fixed-width numeric field that does no filtering of its own, so every keystroke goes straight
 * to onChange. The decimal flag only chooses which soft keyboard appears.
 */
@Composable
private fun ValueBox(text: String, decimal: Boolean, onChange: (String) -> Unit) {
    Box(Modifier.width(58.dp), contentAlignment = Alignment.Center) {
        // The "--" placeholder is drawn first, so the text field sits on top of it in the same Box
        // and still receives taps.
        if (text.isEmpty()) NumText("--", 17f, FontWeight.Bold, Pal.faint)
        BasicTextField(
            value = text, onValueChange = onChange,
            modifier = Modifier.width(58.dp),
            textStyle = TextStyle(color = Pal.text, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(Pal.accent),
        )
    }
}

@Composable
private fun PsiRow(title: String, icon: String, color: Color, value: Double?,
                   version: Int, onChange: (Double?) -> Unit) {
    // The typed text lives in its own remembered state, so partial input survives recomposition.
    // For example, "12." parses to 12.0, and rebuilding the text from the value would show "12"
    // and lose the dot. Keying the state on version lets the editor throw this text away and
    // re-read it from value after a clear.
    var text by remember(version) { mutableStateOf(numText(value)) }
    SRow {
        IconTile(icon, color)
        Box(Modifier.weight(1f)) { BodyText(title, 16f, FontWeight.Normal) }
        StepBtn("−") {
            // Steps down by half a psi and never goes below 0, so 13.0 becomes 12.5 and 0.3
            // becomes 0.0. An unset pressure starts at 13.
            val v = if (value != null) maxOf(0.0, value - 0.5) else 13.0
            text = numText(v); onChange(v)
        }
        ValueBox(text, decimal = true) { t ->
            val f = t.replace(',', '.').filter { it.isDigit() || it == '.' }.take(5)
            text = f
            onChange(f.toDoubleOrNull()?.let { minOf(60.0, it) })
        }
        StepBtn("+") {
            // Steps up by half a psi and stops at 60. An unset pressure starts at 13.
            val v = if (value != null) minOf(60.0, value + 0.5) else 13.0
            text = numText(v); onChange(v)
        }
    }
}

@Composable
private fun ClickRow(title: String, icon: String, color: Color, value: Int?,
                     version: Int, onChange: (Int?) -> Unit) {
    // Works like PsiRow's text state but with whole numbers: it is kept while typing and reset
    // from value when version changes.
    var text by remember(version) { mutableStateOf(value?.toString() ?: "") }
    SRow {
        IconTile(icon, color)
        Box(Modifier.weight(1f)) { BodyText(title, 16f, FontWeight.Normal) }
        StepBtn("−") {
            // Steps down one click and never goes below 0. An unset value starts at 10.
            val v = if (value != null) maxOf(0, value - 1) else 10
            text = v.toString(); onChange(v)
        }
        ValueBox(text, decimal = false) { t ->
            val f = t.filter { it.isDigit() }.take(2)
            text = f
            onChange(f.toIntOrNull()?.let { minOf(40, it) })
        }
        StepBtn("+") {
            // Steps up one click and stops at 40. An unset value starts at 10.
            val v = if (value != null) minOf(40, value + 1) else 10
            text = v.toString(); onChange(v)
        }
    }
}

/** The shared bike-setup editor, used by the settings Bike setup page
 *  and the per-session inline editor. [showHero] is the settings
 *  status hero. */
@Composable
fun SetupEditorContent(setup: SetupInfo, showHero: Boolean, onChange: (SetupInfo) -> Unit) {
    // Changes only when a clear is confirmed. Every row's remembered text is keyed on it, so after
    // a clear the rows re-read their now-empty values. Without it they would keep showing the old
    // numbers.
    var version by remember { mutableStateOf(0) }
    var confirmClear by remember { mutableStateOf(false) }

    // The detail line switches between an explanation when the setup is empty and the setup's
    // summary otherwise.
    if (showHero) StatusHeroCard(
        icon = "wrench.and.screwdriver.fill",
        tint = Sys.orange,
        title = "Bike setup",
        detail = if (setup.isEmpty)
            "Saved with every ride you start, so you can see what worked. Change it whenever you change something on the bike."
        else SetupInfo.summary(setup) + ". Saved with every ride you start.",
    )

    // Each row's callback copies the setup as of this composition. The caller must pass the new
    // setup back in, or the next edit would build on stale values.
    SCard("Tyre pressure (psi)", "Tap minus or plus for half a psi, or tap the number to type it.") {
        PsiRow("Front", "circle.circle", Sys.blue, setup.frontPsi, version) {
            onChange(setup.copy(frontPsi = it))
        }
        SDivider()
        PsiRow("Rear", "circle.circle.fill", Sys.indigo, setup.rearPsi, version) {
            onChange(setup.copy(rearPsi = it))
        }
    }

    SCard("Suspension (clicks out)",
        "Count clicks out from fully in. Leave it blank if you haven't checked.") {
        ClickRow("Fork compression", "arrow.down.to.line", Sys.orange, setup.forkComp, version) {
            onChange(setup.copy(forkComp = it))
        }
        SDivider()
        ClickRow("Fork rebound", "arrow.up.to.line", Sys.orange, setup.forkReb, version) {
            onChange(setup.copy(forkReb = it))
        }
        SDivider()
        ClickRow("Shock compression", "arrow.down.to.line.compact", Sys.red, setup.shockComp, version) {
            onChange(setup.copy(shockComp = it))
        }
        SDivider()
        ClickRow("Shock rebound", "arrow.up.to.line.compact", Sys.red, setup.shockReb, version) {
            onChange(setup.copy(shockReb = it))
        }
    }

    SCard("Track condition") {
        // The condition list is split into two rows of tiles: the first four entries, then the
        // remaining three. Both rows write to the same trackCondition field.
        SettingTiles(conditions.take(4), setup.trackCondition) { onChange(setup.copy(trackCondition = it)) }
        SettingTiles(conditions.drop(4), setup.trackCondition) { onChange(setup.copy(trackCondition = it)) }
    }

    SCard("Notes") {
        Box(Modifier.padding(12.dp)) {
            TextInput("Gearing, tyres, how it felt...", setup.notes, {
                onChange(setup.copy(notes = it))
            }, singleLine = false)
        }
    }

    // The clear button appears only when something is set.
    if (!setup.isEmpty) SCard {
        Box(
            Modifier.fillMaxWidth().clickable { confirmClear = true }.padding(14.dp),
            contentAlignment = Alignment.Center,
        ) { BodyText("Clear the setup", 16f, FontWeight.SemiBold, Sys.red) }
    }

    // Confirming bumps version before sending an empty SetupInfo, so the rows reset their text as
    // the empty setup arrives.
    if (confirmClear) ConfirmDialog(
        "Clear the setup?",
        "Tyre pressures, clicks, track condition and notes are all cleared.",
        "Clear", destructive = true,
        onConfirm = { version++; onChange(SetupInfo()) },
        onDismiss = { confirmClear = false },
    )
}

@Composable
fun BikeSetupScreen() {
    // Seeded once from SetupInfo.current. After that, every edit updates both this state and
    // SetupInfo.current.
    var setup by remember { mutableStateOf(SetupInfo.current) }
    SettingsPage("Bike setup") {
        SetupEditorContent(setup, showHero = true) {
            setup = it
            SetupInfo.current = it
        }
        // Opens the compare page through the app's navigation stack.
        SCard { SNavRow("Compare setups", "Two sessions side by side", "arrow.left.arrow.right", Sys.blue) { Nav.push(Dest.Page("comparesetups")) } }
    }
}

@Composable
fun SessionSetupScreen(id: String) {
    // The session is looked up once and remembered for the life of this screen. If no session has
    // this id, the page is drawn empty and the editor is not shown.
    val session = remember { SessionStore.list().firstOrNull { it.id == id } }
    if (session == null) {
        SettingsPage("Setup and notes") {}
        return
    }
    // A session with no stored setup is edited starting from a blank SetupInfo.
    var setup by remember { mutableStateOf(session.setup ?: SetupInfo()) }
    SettingsPage("Setup and notes") {
        SetupEditorContent(setup, showHero = false) {
            setup = it
            // An empty setup is stored as null, so sessions with nothing filled in keep setup
            // null. The copy starts from the session as it was loaded when the screen opened, with
            // only the setup replaced. Bus.changed is called after the store has been updated.
            SessionStore.update(session.copy(setup = if (it.isEmpty) null else it))
            Bus.changed()
        }
    }
}

/**
 * The label is the session name, or its start date and time if it has no name, followed by its
 * best lap.
 */
private fun rideLabel(s: Session): String {
    val head = if (s.name.isNotEmpty()) s.name else fmtDateTime(s.startMs)
    return "$head  ·  ${fmtLap(s.bestLap)}"
}

@Composable
private fun CompareRow(label: String, a: String, b: String, bold: Boolean = false) {
    // The bold header row is never highlighted. In other rows, values whose strings differ are
    // shown in the accent colour, so "--" against "12" counts as different.
    val differ = !bold && a != b
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) { BodyText(label, 14f, FontWeight.SemiBold, Pal.dim) }
        Box(Modifier.width(92.dp), contentAlignment = Alignment.CenterEnd) {
            NumText(a, 15f, if (bold) FontWeight.ExtraBold else FontWeight.Bold,
                if (differ) Pal.accent else Pal.text)
        }
        Box(Modifier.width(92.dp), contentAlignment = Alignment.CenterEnd) {
            NumText(b, 15f, if (bold) FontWeight.ExtraBold else FontWeight.Bold,
                if (differ) Pal.accent else Pal.text)
        }
    }
}

@Composable
fun CompareSetupsScreen() {
    // Only sessions with at least one lap can be picked, and the list is loaded once. The first
    // two become the default picks; with fewer than two, the page shows a notice instead.
    val usable = remember { SessionStore.list().filter { it.laps.isNotEmpty() } }
    var aId by remember { mutableStateOf(usable.firstOrNull()?.id) }
    var bId by remember { mutableStateOf(usable.getOrNull(1)?.id) }
    // Resolved on every composition, and null whenever the user has chosen "Choose".
    val a = usable.firstOrNull { it.id == aId }
    val b = usable.firstOrNull { it.id == bId }

    InlinePage("Compare setups") {
        if (usable.size < 2) {
            BodyText("You need at least two sessions with laps to compare.", 15f,
                FontWeight.Normal, Pal.dim, Modifier.card(), TextAlign.Center)
        } else {
            listOf("A" to aId, "B" to bId).forEach { (label, id) ->
                Column(Modifier.card(14), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Caption("SESSION $label")
                    // The empty key stands for "Choose", and it is turned back into a null id when
                    // the user picks it.
                    val entries = listOf("" to "Choose") + usable.map { it.id to rideLabel(it) }
                    MenuPicker(entries, id ?: "", { v ->
                        val key = v.ifEmpty { null }
                        // The card's label decides which of the two selections changes.
                        if (label == "A") aId = key else bId = key
                    }, Modifier.fillMaxWidth())
                }
            }

            // The table is shown only when both sessions are picked. Nothing stops both picks
            // being the same session.
            if (a != null && b != null) {
                val ba = a.bestLap; val bb = b.bestLap
                if (ba != null && bb != null) {
                    // A gap under 0.005 s counts as the same best lap, because the gap is shown
                    // with two decimals. Otherwise the lower best lap wins: 61.234 against 61.9
                    // gives "A is 0.67 s faster".
                    val verdict = abs(ba - bb).let { d ->
                        if (d < 0.005) "Same best lap"
                        else "${if (ba < bb) "A" else "B"} is ${"%.2f".format(d)} s faster over their best lap"
                    }
                    BodyText(verdict, 16f, FontWeight.Bold, Pal.accent, Modifier.fillMaxWidth(), TextAlign.Center)
                }
                Column(Modifier.card(12), verticalArrangement = Arrangement.Top) {
                    CompareRow("", "A", "B", bold = true)
                    CompareRow("Best lap", fmtLap(a.bestLap), fmtLap(b.bestLap))
                    // Averages use only countedLaps, not every lap.
                    CompareRow("Average lap",
                        fmtLap(averageLap(a.countedLaps.map { it.seconds })),
                        fmtLap(averageLap(b.countedLaps.map { it.seconds })))
                    CompareRow("Consistency", score(a), score(b))
                    CompareRow("Top speed", speedText(a.maxKmh), speedText(b.maxKmh))
                    // A missing setup or pressure gives empty text, which is then shown as "--".
                    CompareRow("Front psi", numText(a.setup?.frontPsi).ifEmpty { "--" },
                        numText(b.setup?.frontPsi).ifEmpty { "--" })
                    CompareRow("Rear psi", numText(a.setup?.rearPsi).ifEmpty { "--" },
                        numText(b.setup?.rearPsi).ifEmpty { "--" })
                    CompareRow("Fork comp", a.setup?.forkComp?.toString() ?: "--", b.setup?.forkComp?.toString() ?: "--")
                    CompareRow("Fork rebound", a.setup?.forkReb?.toString() ?: "--", b.setup?.forkReb?.toString() ?: "--")
                    CompareRow("Shock comp", a.setup?.shockComp?.toString() ?: "--", b.setup?.shockComp?.toString() ?: "--")
                    CompareRow("Shock rebound", a.setup?.shockReb?.toString() ?: "--", b.setup?.shockReb?.toString() ?: "--")
                    // A missing setup and an empty condition both show as "--".
                    CompareRow("Track", a.setup?.trackCondition?.ifEmpty { "--" } ?: "--",
                        b.setup?.trackCondition?.ifEmpty { "--" } ?: "--")
                }
            }
        }

        // Fastest saved setups: the bike-setup line of the rides with
        // the best laps, so you can see what's quickest.
        val ranked = SessionStore.list()
            .filter { s -> s.bestLap != null && s.setup != null && SetupInfo.summary(s.setup) != "No setup saved" }
            .sortedBy { s -> s.bestLap }
            .take(5)
        // This ranking draws on every stored session, not only the pickable ones. It skips
        // sessions whose summary is the "No setup saved" text, sorts by best lap in ascending
        // order and keeps at most five.
        Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Caption("FASTEST SETUPS")
            if (ranked.isEmpty()) Text(
                "Enter your bike setup in Settings > Bike setup before riding, and your fastest setups will show up here.",
                color = Pal.dim, fontSize = 13.sp)
            else ranked.forEachIndexed { i, s ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.size(30.dp).background(Color.White.copy(alpha = 0.08f), CircleShape),
                        contentAlignment = Alignment.Center) {
                        // The rank shown is the zero-based index plus one.
                        NumText("${i + 1}", 15f, FontWeight.Bold, Pal.text)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        NumText(fmtLap(s.bestLap), 20f, FontWeight.Bold, Pal.text)
                        Text(SetupInfo.summary(s.setup), color = Pal.dim, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * Scores the counted lap times only. When consistencyScore returns null, the row shows "--".
 */
private fun score(s: Session): String =
    consistencyScore(s.countedLaps.map { it.seconds })?.toString() ?: "--"

/**
 * The unit conversion and its label come from Units.speed.
 */
private fun speedText(kmh: Double): String = Units.speed(kmh)
