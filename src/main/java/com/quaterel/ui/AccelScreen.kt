/*
 * Shows the acceleration test as one Compose screen driven by the shared AccelTest state. Reading
 * AppCore.rev and calling AccelTest.load() on each recomposition comes before any AccelTest field
 * is read. The test phase picks an accent colour that tints the speed card and the status message.
 * The arm or cancel button and the clear-best-times flow write back to AccelTest, and a local flag
 * decides whether the confirm dialog is open.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quaterel.app.AppCore
import com.quaterel.core.AccelTest
import com.quaterel.core.Units

// Acceleration test screen.

@Composable
fun AccelTestScreen() {
    // Reads AppCore's revision so this screen follows its changes.
    AppCore.rev
    AccelTest.load()
    // Kept across recompositions only while this screen stays composed, so the dialog closes if
    // the user leaves.
    val confirmClear = remember { mutableStateOf(false) }

    // Any phase other than the three listed falls back to white.
    val accent = when (AccelTest.phase) {
        AccelTest.Phase.READY -> Pal.good
        AccelTest.Phase.RUNNING -> Pal.accent
        AccelTest.Phase.WAITING_TO_STOP -> Pal.yellow
        else -> Color.White
    }
    // Read once so the button's title, colours and click action all use the same value in this
    // pass.
    val armed = AccelTest.armed

    SettingsPage("Acceleration test") {
        // Hero speed.
        Column(
            Modifier.fillMaxWidth()
                .background(
                    Brush.verticalGradient(listOf(accent.copy(alpha = 0.16f), accent.copy(alpha = 0.02f))),
                    Look.shape(22f),
                )
                .cardSurface(22f)
                .padding(horizontal = 14.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NumText(Units.speedNumber(AccelTest.liveKmh).toString(), 90f, FontWeight.ExtraBold, Pal.text)
            Caption(Units.speedUnit().uppercase())
            BodyText(AccelTest.message, 20f, FontWeight.Bold, accent, align = TextAlign.Center)
            if (AccelTest.phase == AccelTest.Phase.RUNNING) {
                // The elapsed time shows only while RUNNING, with one decimal place: 4.27 becomes
                // "4.3 s".
                NumText("%.1f s".format(AccelTest.elapsed), 34f, FontWeight.ExtraBold, Pal.text)
            }
        }

        SCard("Times") {
            // This run's time and the best for each of AccelTest.targets.
            AccelTargets()
        }

        BigButton(
            title = if (armed) "CANCEL" else "ARM",
            color = if (armed) Color.White.copy(alpha = 0.18f) else Pal.accent,
            modifier = Modifier.fillMaxWidth(),
            textColor = if (armed) Color.White else Color.Black,
        ) { if (armed) AccelTest.cancel() else AccelTest.arm() }

        SCard("For a good time") { AccelTips() }

        // The clear option appears only when at least one best time is stored.
        if (AccelTest.bests.isNotEmpty())
            SCard { SettingButton("Clear best times", null, "trash.fill", Sys.red, true) { confirmClear.value = true } }
    }

    // Confirming calls resetBests; the trailing lambda sets the flag back to false, which hides
    // the dialog.
    if (confirmClear.value) ConfirmDialog("Clear best times?", "", "Clear", true, onConfirm = { AccelTest.resetBests() }) { confirmClear.value = false }
}
