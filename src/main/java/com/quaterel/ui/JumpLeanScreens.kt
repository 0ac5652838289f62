/*
 * Two Compose screens turn shared app data into cards. JumpLogScreen reads the jumps in
 * JumpLogStore and shows records, a bar chart of recent air time, a sort picker and a list.
 * LeanScreen shows live lean, pitch and wheelie figures from the tracker's attitude object. Both
 * screens read AppCore.rev so a data change recomposes them, and each keeps only UI state of its
 * own, such as the sort key and the flags that open confirm dialogs. Only a dialog's confirm
 * callback clears the store, calibrates or resets records.
 */
package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.JumpEntry
import com.quaterel.core.JumpLogStore
import com.quaterel.core.Units
import java.text.DateFormat
import java.util.Date
import kotlin.math.abs

/**
 * Formats an epoch-millisecond time as a medium date and short time in the device's default locale
 * and time zone.
 */
private fun jumpDate(ms: Long): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

// Jump height in the rider's distance unit, one decimal.
private fun fmtHeight(m: Double): String {
    // Input is in metres, and feet win over yards: a 2.0 m jump reads 6.6 with feet on, 2.2 with
    // yards and 2.0 otherwise, followed by Units.distLabel().
    var v = m
    if (Units.useFeet) {
        v *= 3.28084
    } else if (Units.distExtra == "yd") {
        v *= 1.093613
    }
    return String.format("%.1f %s", v, Units.distLabel())
}

@Composable
fun JumpLogScreen() {
    // Read only to recompose when app data changes.
    AppCore.rev
    val entries = JumpLogStore.entries
    // Holds the key from the first half of a SegPicker pair; remember keeps it across
    // recompositions but not after the screen leaves composition.
    val sort = remember { mutableStateOf("newest") }
    val confirmClear = remember { mutableStateOf(false) }
    val detectionOn = Cfg.jumpDetection

    // Each comparator compares b to a, so every order is descending: dates 100, 300, 200 come out
    // as 300, 200, 100. An unknown key falls back to newest first.
    val sorted = when (sort.value) {
        "hard" -> entries.sortedWith { a, b -> b.landingG.compareTo(a.landingG) }
        "far" -> entries.sortedWith { a, b -> b.distanceM.compareTo(a.distanceM) }
        "air" -> entries.sortedWith { a, b -> b.airSec.compareTo(a.airSec) }
        else -> entries.sortedWith { a, b -> b.dateMs.compareTo(a.dateMs) }
    }
    // The record jump sets the hero stats, the Biggest air row and the chart's scale; null hides
    // the hero stats row.
    val longest = JumpLogStore.longestAir
    // Holds the last 30 entries in store order, or all of them if there are fewer, and is used
    // only by the chart.
    val recent = entries.takeLast(30)

    SettingsPage("Jump log") {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The tint follows the detection setting, and the title drops the plural so a single
            // entry reads "1 jump logged".
            StatusHeroCard(
                "arrow.up.right", if (detectionOn) Pal.accent else Sys.gray,
                if (entries.isEmpty()) "Jump log" else "${entries.size} jump${if (entries.size == 1) "" else "s"} logged",
                if (entries.isEmpty()) "Every jump, spotted automatically while you ride." else "Your biggest air, records and every jump."
            )

            if (longest != null) {
                Row(
                    Modifier.fillMaxWidth().cardSurface().padding(vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    HeroStat("BIGGEST AIR", "%.2f s".format(longest.airSec), Modifier.weight(1f), Pal.accent)
                    HeroStat("HEIGHT", "~${fmtHeight(longest.heightM)}", Modifier.weight(1f))
                    HeroStat("LENGTH", "~${Units.dist(longest.distanceM)}", Modifier.weight(1f))
                }
            }
        }

        if (!detectionOn) {
            SCard(content = { InfoNote("Jump detection is off. Turn it on under Laps and reminders > Jump log to start logging air automatically.") })
        }

        if (entries.isEmpty()) {
            SCard(
                subtitle = "Jumps are spotted automatically while you ride, as long as jump detection is on in Settings > Laps and reminders. Nothing to set up.",
                content = { InfoNote("Ride the bike and this fills in on its own — distance, air time, height and landing impact for every jump.") }
            )
        } else {
            SCard("Records") { JumpRecords(longest, entries) }
            SCard("Last ${recent.size} jumps", "Air time of each jump, oldest on the left.") { RecentAirChart(recent, longest) }
            SCard("Sort by") {
                SegPicker(listOf("newest" to "Newest", "air" to "Biggest air", "far" to "Furthest", "hard" to "Hardest landing"), sort.value) { sort.value = it }
            }
            // Calls invoke on the value JumpLogRowsContent builds from the sorted list, inside
            // this card.
            SCard("All jumps") { with(JumpLogRowsContent(sorted)) { invoke() } }
            SCard(
                subtitle = "Height and distance are estimates from air time and speed. A bumpy landing can read as a short jump, and a very short hop may not register at all.",
                content = {
                    SettingButton("Clear jump log", destructive = true) { confirmClear.value = true }
                    HStack(gap = 6.dp) { FootnoteText("Your ride history isn't touched.") }
                }
            )
        }
    }

    // Confirming clears JumpLogStore, and dismissing resets the flag that shows the dialog.
    if (confirmClear.value) {
        ConfirmDialog("Clear every jump from the log?", "Your ride history isn't touched.", "Clear jump log", destructive = true,
            onConfirm = { JumpLogStore.clear() }, onDismiss = { confirmClear.value = false })
    }
}

@Composable
private fun JumpRecords(longest: JumpEntry?, entries: List<JumpEntry>) {
    // The rec helper shares this counter, so each row passes its position, starting at 0, to
    // RowDivider. A record skipped for lack of data does not advance it.
    var row = 0
    @Composable fun rec(label: String, value: String) {
        RowDivider(row); row++
        SRow(label) { ValueLabel(value) }
    }
    if (longest != null) rec("Biggest air", "%.2f s".format(longest.airSec))
    // maxByOrNull gives null on an empty list, so each row appears only when there is a jump to
    // show; on a tie it keeps the first entry in store order.
    val far = entries.maxByOrNull { it.distanceM }
    if (far != null) rec("Furthest jump", Units.dist(far.distanceM))
    val high = entries.maxByOrNull { it.heightM }
    if (high != null) rec("Highest jump", fmtHeight(high.heightM))
    val hard = entries.maxByOrNull { it.landingG }
    if (hard != null) rec("Hardest landing", "%.1f g".format(hard.landingG))
    // The count comes from JumpLogStore.count rather than entries.size, and this row is always
    // shown.
    rec("Total jumps", "${JumpLogStore.count}")
}

@Composable
private fun RecentAirChart(recent: List<JumpEntry>, longest: JumpEntry?) {
    if (recent.isEmpty()) return
    // With no record the scale is 0, so every bar is drawn flat on the baseline.
    val longestAir = longest?.airSec ?: 0.0
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        val w = size.width; val h = size.height
        val m = 8f
        // w2 is the width left after an 8 px margin on each side, split evenly among the bars.
        val w2 = w - 2 * m
        val base = h
        val top = 8f
        // Bars grow up from the bottom edge, and the 8 px top gap leaves room for the marker dot
        // above the tallest bar.
        val plotH = base - top
        // gridline
        drawLine(Color.White.copy(0.06f), Offset(0f, base), Offset(w, base), 1.5f)
        recent.forEachIndexed { i, j ->
            val cx = m + ((i + 0.5) / recent.size * w2).toFloat()
            val halfW = (w2 / recent.size / 2.0 * 0.62).toFloat()
            // Bar height is air time relative to the record: 0.6 s against a 1.2 s best fills half
            // of plotH.
            val frac = if (longestAir > 0) (j.airSec / longestAir) else 0.0
            val barTop = base - (plotH * frac).toFloat()
            // Any bar within 0.001 s of the record counts as best, so a tie gives each tied bar
            // the thicker outline and the dot.
            val isBest = j.airSec >= longestAir - 0.001
            // Faint fill with a full-strength outline.
            val fillColor = if (isBest) Pal.accent.copy(0.18f) else Pal.accent.copy(0.18f)
            val strokeColor = Pal.accent
            // The fill is drawn before the stroke over the same rectangle, so the outline sits on
            // top.
            drawRect(fillColor, Offset(cx - halfW, barTop), Size(halfW * 2, base - barTop))
            drawRect(strokeColor, Offset(cx - halfW, barTop), Size(halfW * 2, base - barTop), style = Stroke(if (isBest) 2.5f else 1.5f))
            if (isBest) {
                drawCircle(Pal.accent, 3f, Offset(cx, barTop - 6f))
            }
        }
    }
}

/**
 * Math.round rounds halves upward, so 12.5 shows as 13° and -2.5 as -2°.
 */
internal fun deg(v: Double): String = "${Math.round(v).toInt()}°"

@Composable
fun LeanScreen() {
    // Read only to recompose when app data changes.
    AppCore.rev
    val a = AppCore.tracker.attitude
    val confirmCal = remember { mutableStateOf(false) }
    val confirmReset = remember { mutableStateOf(false) }
    val r = a.records
    // Holds the size of the lean only; the sign of a.lean still picks the side, positive meaning
    // right.
    val lean = abs(a.lean)

    SettingsPage("Lean and wheelies") {
        // The tint shows three states: gray when off, orange when on but uncalibrated, and good
        // when ready. When on and calibrated, a.lean of -7.4 reads "7° left", and anything under
        // 3° reads upright.
        StatusHeroCard(
            "bicycle",
            if (a.enabled) {
                if (a.calibrated) Pal.good else Sys.orange
            } else {
                Sys.gray
            },
            if (!a.enabled) {
                "Lean angle is off"
            } else {
                if (a.calibrated) "Lean angle is on" else "Calibrate to start"
            },
            if (a.enabled && a.calibrated) {
                "${deg(lean)} ${if (lean < 3.0) {
                    "upright"
                } else if (a.lean > 0.0) {
                    "right"
                } else {
                    "left"
                }}  ·  ${a.wheelies.size} wheelie${if (a.wheelies.size == 1) "" else "s"} this ride"
            } else {
                "Lean angle and wheelies, from the phone's sensors."
            },
            isOn = a.enabled,
            onToggle = { a.enabled = it }
        )

        SCard(
            "Calibrate",
            "The phone must be on the handlebars, upright, with the screen facing you. Do this with the bike standing straight on level ground. If the phone moves in its mount, calibrate again."
        ) {
            SettingButton(if (a.calibrated) "Recalibrate" else "Calibrate now") { confirmCal.value = true }
            HStack(gap = 6.dp) {
                FootnoteText(if (a.calibrated) "Calibrated. Lean reads zero right now." else "Not calibrated yet.")
            }
        }

        if (a.enabled && a.calibrated) {
            SCard("Right now") {
                SRow("Lean angle") { ValueLabel(deg(lean)) }
                RowDivider(0)
                SRow("Side") { ValueLabel(if (lean < 3.0) "Upright" else if (a.lean > 0.0) "Right" else "Left") }
                RowDivider(1)
                // A pitch of zero or above reads as nose up, and the angle is shown without its
                // sign.
                SRow("Nose") { ValueLabel("${if (a.pitch >= 0) "up" else "down"} ${deg(abs(a.pitch))}") }
            }
        }

        SCard("This ride") {
            // Sums this ride's wheelie distances in metres and gives 0 when there are no wheelies.
            val wheelieMetres = a.wheelies.sumOf { it.distanceM }
            Column {
                SRow("Wheelies") { ValueLabel("${a.wheelies.size}") }
                RowDivider(0)
                SRow("Wheelie distance") { ValueLabel(Units.dist(wheelieMetres)) }
                RowDivider(1)
                // Shows the larger of the left and right maxima, whichever side it came from.
                SRow("Top lean") { ValueLabel(deg(maxOf(a.maxLeft, a.maxRight))) }
                RowDivider(1)
                SRow("Longest wheelie") { ValueLabel("%.1f s".format(a.longestWheelieThisRide)) }
            }
        }

        SCard("All-time records", "Bests are kept on this phone. Wheelie distance is an estimate from your speed.") {
            // The reset flag is passed in so the records card can open the reset dialog below.
            RecordSettings(r, confirmReset)
        }

        SCard(
            "How it works",
            "These are estimates. Bumps, a steep hill, a loose mount or a phone that isn't upright facing you will blur them. Lean and wheelies only count above ${Units.speed(10.0)}. A wheelie needs the nose up about 18 degrees for half a second, and anything that looks like a jump takeoff is thrown out."
        ) {}
    }

    // Confirming runs a.calibrate(), after which the card's footnote says the current lean reads
    // zero; dismissing clears the flag.
    if (confirmCal.value) {
        ConfirmDialog("Is the bike standing upright on level ground?", "Phone in its handlebar mount with the screen facing you. Hold the bike straight up first.", "Yes, calibrate now",
            onConfirm = { a.calibrate() }, onDismiss = { confirmCal.value = false })
    }
    if (confirmReset.value) {
        ConfirmDialog("Reset your lean and wheelie records?", "", "Reset records", destructive = true,
            onConfirm = { a.resetRecords() }, onDismiss = { confirmReset.value = false })
    }
}
