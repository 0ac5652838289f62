/*
 * Offers buttons that start simulated crash-monitor scenarios and check-in prompts, plus a toggle
 * that decides whether test runs send a real text. Each button's subtitle states the expected
 * outcome, so a tester compares the result against it.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.CrashCfg
import com.quaterel.core.CrashMonitor
import com.quaterel.core.CrashScenario
import com.quaterel.core.PromptKind

internal class CrashTestToolsScenarioColumn(private val crash: CrashMonitor) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The toggle reads and writes CrashCfg.testsSendRealText directly, with no local state in
        // between.
        SettingToggle(
            "Test runs send a real text", null, "message.fill", Sys.green,
            CrashCfg.testsSendRealText
        ) { CrashCfg.testsSendRealText = it }
        SDivider()
        // Only this scenario is labelled as one that should alert; the next two check that riding
        // on or being parked holds it back.
        SettingButton("Crash and stop", "Should alert", "exclamationmark.triangle.fill", Sys.red) {
            crash.runScenario(CrashScenario.CRASH_AND_STOP)
        }
        SDivider()
        SettingButton("Hit, then keep riding", "Should NOT alert", "figure.outdoor.cycle", Sys.orange) {
            crash.runScenario(CrashScenario.HIT_THEN_RIDE_ON)
        }
        SDivider()
        SettingButton("Hit while parked", "Should NOT alert", "parkingsign.circle.fill", Sys.blue) {
            crash.runScenario(CrashScenario.HIT_WHILE_PARKED)
        }
        SDivider()
        // Check-in tests go through runCheckInTest with a PromptKind rather than runScenario.
        SettingButton("Missed lap check-in", "Test", "flag.checkered", Sys.purple) {
            crash.runCheckInTest(PromptKind.MISSED_LAP)
        }
        SDivider()
        SettingButton("Stopped on track check-in", "Test", "hand.raised.fill", Sys.yellow) {
            crash.runCheckInTest(PromptKind.STOPPED)
        }
        SDivider()
        // Passes true to skipToAlert, bypassing the scenario runs above.
        SettingButton("Skip straight to the red screen", null, "forward.end.fill", Sys.red) {
            crash.skipToAlert(true)
        }
    }
}
