/*
 * Lays out the crash test tools page as cards inside the caller's Column: a status card, a live
 * g-force meter, ready-to-ride checks, scenario test buttons and single-part test buttons. Each
 * card reads its values from the CrashMonitor, HelmetLink and CrashCfg each time it composes. Most
 * button clicks call CrashMonitor methods directly. The one that fires the whole alert for real
 * only sets the caller's confirmReal state. The meter's sensor feed is turned on while the meter
 * card is composed and turned off when it leaves.
 */
package com.quaterel.ui

import android.content.Context
import com.quaterel.app.AppCore
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.core.CrashCfg
import com.quaterel.core.CrashMonitor
import com.quaterel.core.CrashScenario
import com.quaterel.core.Tracker
import kotlin.math.min

// Content of the crash test tools page: status, live g-force meter, readiness checks,
// scenario tests and single-part tests.
@Composable
internal fun ColumnScope.CrashTestToolsContent(crash: CrashMonitor, tr: Tracker, ctx: Context, confirmReal: MutableState<Boolean>) {
    // Read here: the page is skipped when its parameters are unchanged, and the meter and message live outside Compose.
    AppCore.rev
    // Green icon tint and the live status text only when detection is on; otherwise the card is
    // gray with a fixed off message.
    StatusHeroCard(
        "wrench.and.screwdriver.fill",
        if (crash.enabled) Pal.good else Sys.gray,
        "Test tools",
        if (crash.enabled) crash.statusText else "Crash detection is off"
    )

    SCard(
        "Live g-force meter",
        "About 1 g sitting still. Shake it, tap it, or drop the phone onto a bed or couch to see " +
            "how it reads. If something that isn't a crash goes past the white line, raise the hit strength."
    ) {
        // Read once into a local so the number, the bar and the label below all use the same
        // reading in this pass.
        val live = crash.liveG
        // The reading as a fraction of the hit line. For example, live 3.4 g against a 4.0 g line
        // gives 0.85, which shows orange and reads "hard hit".
        val over = (live / CrashCfg.thresholdG).toFloat()
        // Caps the bar at 1.2 times the hit line, so a 6 g reading against a 4 g line (1.5) still
        // fills the bar without overflowing it.
        val frac = min(1.2f, over)
        // The 0.8 and 1.0 cut points here and in the label text below must stay in step, or the
        // colour and the words will disagree.
        val high = over >= 0.8
        // Exactly at the line counts as over: 4.0 g against a 4.0 g line gives 1.0 and shows red.
        val barColor = if (over >= 1.0) Sys.red else if (high) Sys.orange else Pal.good

        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.Bottom) {
                // The number takes the bar colour only from 0.8 of the line upward; below that it
                // stays dim.
                NumText(
                    "%.2f".format(live), 27f, FontWeight.Bold,
                    if (high) barColor else Pal.dim, Modifier
                )
                BodyText(" g", 14f, FontWeight.Bold, Pal.faint)
                Spacer(modifier = Modifier.weight(1f))
                BodyText(if (over < 0.8) "normal riding" else if (over < 1.0) "hard hit" else "over the line", 12.5f, FontWeight.SemiBold, barColor)
            }
            // Bar: level plus the trigger tick (x1.2 view scale)
            Box(modifier = Modifier.fillMaxWidth().padding(top = 10.dp).height(10.dp).clip(RoundedCornerShape(5.dp)).background(Pal.card2)) {
                // Divides by 1.2 to map the 0 to 1.2 scale onto the full width, so 0.85 of the
                // line fills about 71 percent of the bar.
                Box(modifier = Modifier.fillMaxWidth(fraction = frac / 1.2f).height(10.dp).background(barColor))
                // This box spans 1/1.2, about 83 percent, of the width, and CenterEnd puts the 2
                // dp tick at its right edge, which is exactly where the reading equals the hit
                // line.
                Box(modifier = Modifier.fillMaxWidth(fraction = 1f / 1.2f).height(10.dp), contentAlignment = Alignment.CenterEnd) {
                    Spacer(modifier = Modifier.width(2.dp).height(10.dp).background(Pal.text.copy(alpha = 0.85f)))
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                NumText("0", 10f, FontWeight.Normal, Pal.faint, Modifier)
                Spacer(modifier = Modifier.weight(1f))
                NumText("hit line %.1f g".format(CrashCfg.thresholdG), 10f, FontWeight.SemiBold, Pal.faint, Modifier)
            }
            // Shows the monitor's trigger text when it is set; when it is null it falls back to a
            // zero count out of CrashMonitor.DOC_TRIGGER, and the colour follows the same null
            // check.
            BodyText(
                crash.docTriggered ?: "0 of ${CrashMonitor.DOC_TRIGGER} needed",
                11f,
                FontWeight.Normal,
                if (crash.docTriggered != null) Sys.red else Pal.faint,
                Modifier.padding(top = 8.dp)
            )
        }

        // Keep the meter running only while the tools are open.
        DisposableEffect(crash) {
            // Keyed on crash, so if a different monitor is passed in, the old one is switched off
            // before the new one is switched on.
            crash.setMeter(true)
            onDispose { crash.setMeter(false) }
        }
    }

    SCard("Ready to ride?") {
        // Checks run in order and the first failure wins, so an older Android version is reported
        // even when Bluetooth is also off; null means nothing blocks the helmet.
        val helmetBlock: String? = when {
            !HelmetLink.supported -> "Needs Android 12 or newer"
            !HelmetLink.bluetoothOn -> "Bluetooth is off"
            !HelmetLink.permissionGranted -> "Allow Nearby devices permission first"
            else -> null
        }
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            // The help text below swaps with the moving state, so only one explanation shows at a
            // time.
            StatusRow("Moving", crash.isMoving, if (crash.isMoving) "Riding detected" else "Waiting")
            if (crash.isMoving) {
                BodyText(
                    "Move detection learns by watching this phone, so it needs no signal. Detection " +
                        "can point at the wrong thing if the phone were left running in a car for an " +
                        "hour - it opens on and learns the real riding list by actually riding.",
                    10.5f, FontWeight.Normal, Pal.faint, Modifier.padding(top = 6.dp)
                )
            } else {
                BodyText(
                    "Managed Favorites can say that a ride HAS started, but only starting a ride or " +
                        "riding lets it say whether the phone should be active. A ride is still selected " +
                        "properly. But the phone has been off too long for a recording to start, or " +
                        "Bluetooth never answered, so it may be armed whilst stood still. Locate still works.",
                    10f, FontWeight.Normal, Pal.faint, Modifier.padding(top = 6.dp)
                )
            }
        }
        SDivider()
        // The phrase from HelmetLink shows only once a helmet is paired; helmetBlock and ctx go to
        // the row as well.
        StatusRow("Helmet", HelmetLink.paired, if (HelmetLink.paired) HelmetLink.statusPhrase else "No helmet paired", helmetBlock, ctx)
    }

    SCard(
        "Scenario tests",
        "These run the real decision logic with fake riding, so you can see each step in the event " +
            "log. Crash detection must be on. With the switch off, a test run that reaches the red " +
            "screen sends nothing and shows you the message it would have sent. With it on, your " +
            "contact gets a real text that says TEST, and nearby riders get a gentle test alert."
    ) {
        // Passed as a method reference, so every run of all scenarios goes through the monitor's
        // own method.
        SettingButton("Run all scenarios", tint = Pal.accent, onClick = crash::runAllScenarios)
        SDivider()
        // Runs only the CRASH_AND_STOP scenario, not the whole set.
        SettingButton("Run the full crash pipeline", tint = Sys.red, onClick = { crash.runScenario(CrashScenario.CRASH_AND_STOP) })
    }

    SCard(
        "Test one part at a time",
        "Send a test text sends a real text that says it's a test. Run the whole alert for real " +
            "starts the siren and sends the real crash text unless you cancel."
    ) {
        SettingButton("Test the siren", "3 seconds", "speaker.wave.3.fill", Sys.red, onClick = crash::testSiren)
        SDivider()
        SettingButton("Test the voice", null, icon = "waveform", tint = Sys.purple, onClick = crash::testVoice)
        SDivider()
        SettingButton("Preview the message", null, icon = "text.bubble.fill", tint = Sys.blue, onClick = crash::previewMessage)
        SDivider()
        SettingButton("Send a test text", null, icon = "paperplane.fill", tint = Sys.green, onClick = crash::sendTest)
        SDivider()
        // Nothing runs from this click itself; it only sets the caller-owned confirmReal flag, and
        // whatever reads that flag decides what happens next.
        SettingButton(
            "Run the whole alert for real", null, icon = "exclamationmark.octagon.fill",
            tint = Sys.red, destructive = true
        ) { confirmReal.value = true }

        // Shown in monospace and only when non-empty, so an empty string hides both the row and
        // its divider.
        if (crash.lastMessage.isNotEmpty()) {
            SDivider()
            Text(
                crash.lastMessage,
                Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                color = Pal.dim,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        // Same rule as the message above: an empty result hides the row and its divider.
        if (crash.resultText.isNotEmpty()) {
            SDivider()
            BodyText(
                crash.resultText, 13f, FontWeight.Normal, Pal.accent,
                Modifier.padding(horizontal = 14.dp, vertical = 11.dp)
            )
        }
    }
}
