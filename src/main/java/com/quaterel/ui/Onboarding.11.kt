package com.quaterel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.CrashCfg
import com.quaterel.core.VoiceCfg

// Onboarding safety step: crash detection, its text contacts and the cancel word.
@Composable
private fun SafetyStep() {
    // The value is discarded; only the read matters, so that this step redraws when AppCore.rev
    // changes.
    AppCore.rev

    val crash = AppCore.tracker.crash
    val ctx = LocalContext.current
    // Both fields are seeded from config once; later changes made elsewhere won't show while this
    // step stays on screen.
    var contacts by remember { mutableStateOf(Cfg.crashContacts) }
    var cancelWord by remember { mutableStateOf(VoiceCfg.safeWordCancel) }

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

    // Turning detection off only hides these cards; the saved contacts and options are kept.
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
                // Every keystroke is saved at once, and the checklist is refreshed so the card
                // below matches the new contacts.
                FieldBox(
                    label = "Phone numbers",
                    value = contacts,
                    keyboardType = KeyboardType.Phone,
                    capitalization = KeyboardCapitalization.None,
                    onChange = {
                        contacts = it
                        Cfg.crashContacts = it
                        crash.refreshChecklist()
                    },
                )
            }
            // This is checked on each redraw, so the button goes away only once the step redraws
            // after permission is granted.
            if (!AppCore.hasSmsPermission()) {
                SDivider()
                // If no main activity is found from this context, the tap does nothing.
                SettingButton(
                    "Allow sending texts",
                    subtitle = "Android asks once",
                    icon = "message.fill",
                    color = Sys.green,
                    onClick = { ctx.findMainActivity()?.askSms() },
                )
            }
        }

        SCard("Before the alert goes out") {
            Checklist(AppCore.tracker.crash.checklist)
        }

        SCard(
            title = "Less common",
            footer = "Low-speed falls can false-alarm, so test them before you trust them. " +
                "More in Settings > Crash detection.",
        ) {
            SettingToggle(
                "Catch low-speed falls",
                subtitle = null,
                icon = "figure.fall",
                color = Sys.purple,
                checked = CrashCfg.lowSpeedFalls,
                onChange = { CrashCfg.lowSpeedFalls = it; Bus.changed() },
            )
            SDivider()
            SettingToggle(
                "Ask for a crash photo",
                subtitle = "Afterwards, for the record",
                icon = "camera.fill",
                color = Sys.blue,
                checked = CrashCfg.photoPromptOn,
                onChange = { CrashCfg.photoPromptOn = it; Bus.changed() },
            )
            SDivider()
            Box(
                Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The field keeps the raw text, so typed spaces stay visible, but only the trimmed
                // word is saved.
                FieldBox(
                    label = "Safe word to cancel (optional)",
                    value = cancelWord,
                    capitalization = KeyboardCapitalization.None,
                    onChange = {
                        cancelWord = it
                        VoiceCfg.safeWordCancel = it.trim()
                    },
                )
            }
        }
    }
}
