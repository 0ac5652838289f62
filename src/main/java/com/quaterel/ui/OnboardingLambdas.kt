/*
 * Holds composable content blocks for the onboarding flow, typed as ColumnScope or RowScope
 * receiver lambdas so a caller can pass them as container content. The first lists six welcome
 * topics, and the second edits two CrashCfg settings, writing each change back and then calling
 * Bus.changed(). The third and fourth build permission rows, and the fifth places the fourth
 * inside an SRow.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaterel.core.Bus
import com.quaterel.core.CrashCfg

internal object OnboardingLambdas {
    /**
     * Six rows alternate with five SDivider calls, so no divider comes before the first row or
     * after the last.
     */
    val `lambda-1`: @Composable ColumnScope.() -> Unit = {
        WelcomeRow("person.crop.circle.fill", Sys.blue, "You and your bike")
        SDivider()
        WelcomeRow("paintpalette.fill", Sys.purple, "Colours, gauge and units")
        SDivider()
        WelcomeRow("speedometer", Sys.green, "Laps and the speed screen")
        SDivider()
        WelcomeRow("bicycle", Sys.cyan, "Lean, wheelies, jumps and music")
        SDivider()
        WelcomeRow("exclamationmark.shield.fill", Sys.red, "Crash detection and safety")
        SDivider()
        WelcomeRow("map.fill", Sys.orange, "Then a quick tour")
    }

    /**
     * The slider gets range 10.0..60.0 and step 5.0. Its label truncates through toInt, so 32.9
     * shows as "32 s". Each change is stored into CrashCfg before Bus.changed() runs.
     */
    val `lambda-2`: @Composable ColumnScope.() -> Unit = {
        SettingSlider(
            "Siren countdown", "timer", Sys.red,
            CrashCfg.countdownSeconds, 10.0..60.0, 5.0,
            "${CrashCfg.countdownSeconds.toInt()} s",
            onChange = { CrashCfg.countdownSeconds = it; Bus.changed() },
        )
        SDivider()
        SettingToggle(
            "Loud siren", null, "speaker.wave.3.fill", Sys.orange,
            CrashCfg.sirenOn,
            onChange = { CrashCfg.sirenOn = it; Bus.changed() },
        )
    }

    /**
     * Modifier.weight(1f) gives the text all row width left after the icon tile and the 20 dp
     * check icon, which pushes the check to the end.
     */
    val `lambda-3`: @Composable RowScope.() -> Unit = {
        IconTile("location.fill", Sys.blue)
        BodyText("Asked when the app starts", 17f, modifier = Modifier.weight(1f))
        Ico("checkmark.circle.fill", 20.dp, color = Pal.good)
    }

    /**
     * Uses the same layout as lambda-3 with a different icon and text, and only this row is
     * wrapped by lambda-5.
     */
    val `lambda-4`: @Composable RowScope.() -> Unit = {
        IconTile("gyroscope", Sys.cyan)
        BodyText("Nothing to allow", 17f, modifier = Modifier.weight(1f))
        Ico("checkmark.circle.fill", 20.dp, color = Pal.good)
    }

    /**
     * Places `lambda-4` as the content of a single SRow.
     */
    val `lambda-5`: @Composable ColumnScope.() -> Unit = {
        SRow(content = `lambda-4`)
    }
}
