/*
 * Builds the voice and sound settings page as a Compose screen. Each control shows a field of Cfg
 * or VoiceCfg, writes the new value straight back when the user changes it, and then calls
 * changed(). The wake word shown in the voice-control text and in every command row comes from
 * VoiceCfg.wake. The language list comes from AppCore.feedback; when that is null, only "Same as
 * the phone" is offered.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.VoiceCfg
import com.quaterel.core.VoiceLink

// Voice commands listed on the Commands card: phrase after the wake word to what it does.
private val voiceCommands = listOf(
    "top speed" to "says your top speed",
    "best lap" to "says your best lap",
    "last lap" to "says your last lap",
    "predict" to "says the predicted lap",
    "battery" to "says battery and time left",
    "hazard" to "sends a hazard flag",
    "need help" to "asks the group for a hand",
    "ping" to "pings everyone in the group",
    "countdown" to "starts the start countdown",
    "reset session" to "ends and clears the session",
    "mute / unmute" to "turns lap announcements off / on",
)

@Composable
fun VoiceSettingsScreen() {
    AppCore.rev // repaint on settings change
    val ctx = LocalContext.current
    // May be null when the context has no main activity, in which case turning voice control on
    // skips the microphone request.
    val activity = ctx.findMainActivity()
    // An empty stored wake word is shown as "dirt", the same as the field placeholder and the
    // reset value, so command examples never read as a bare phrase.
    val wake = VoiceCfg.wake.ifEmpty { "dirt" }
    // Read once per composition and used for the hero subtitle and for the toggle's subtitle and
    // icon.
    val voiceOn = VoiceCfg.control

    // The phone's available voice languages, sorted by name, after "Same as the phone".
    val options = listOf("" to "Same as the phone") +
        AppCore.feedback?.languages().orEmpty().sortedBy { it.second }

    SettingsPage("Voice and sound") {
        // For example, with lap announcements on and voice control off, the subtitle reads "Lap
        // times spoken  ·  voice control off".
        StatusHeroCard(
            "speaker.wave.2.fill", Sys.pink, "Voice and sound",
            (if (Cfg.announceLaps) "Lap times spoken" else "Lap times silent") +
            "  ·  voice control " + if (voiceOn) "on" else "off",
        )

        SCard("After each lap", "Spoken through the phone or a Bluetooth helmet headset. Qualifying mode adds \"push\", and Moto mode calls the laps to go.") {
            SettingToggle("Speak lap times", "\"Lap 3. 1 minute 2.4 seconds.\"", "speaker.wave.2.fill", Sys.blue, Cfg.announceLaps) { Cfg.announceLaps = it; changed() }
            SDivider()
            SettingToggle("Add the top speed", "Your fastest speed that lap", "speedometer", Sys.orange, Cfg.speakTopSpeed) { Cfg.speakTopSpeed = it; changed() }
            SDivider()
            SettingToggle("Add the pace against your target", "Set a target lap in Race tools", "target", Sys.red, Cfg.speakTarget) { Cfg.speakTarget = it; changed() }
            SDivider()
            SettingToggle("Buzz on every lap", "A tap you can feel through the bars", "iphone.radiowaves.left.and.right", Sys.purple, Cfg.lapHaptic) { Cfg.lapHaptic = it; changed() }
        }

        SCard("The voice", "Changes the voice and accent for lap times and alerts. The words, and the text on screen, are still English. More voices can be downloaded in your phone's Settings > Text-to-speech.") {
            // The shown label is the option whose code equals VoiceCfg.lang; a stored code not in
            // the list displays as "Same as the phone", while the stored value itself is
            // unchanged.
            SettingMenu(
                "Voice language", null, icon = "character.bubble.fill", tint = Sys.purple,
                current = options.firstOrNull { it.first == VoiceCfg.lang }?.second ?: "Same as the phone",
                options = options,
            ) { v: String -> VoiceCfg.lang = v; changed() }
            SDivider()
            // Only the first string of each triple is stored in VoiceCfg.rate; the label and icon
            // are for display.
            SettingTiles(
                listOf(
                    Triple("slow", "Slower", "tortoise.fill"),
                    Triple("normal", "Normal", "figure.walk"),
                    Triple("fast", "Faster", "hare.fill"),
                ),
                current = VoiceCfg.rate,
            ) { v: String -> VoiceCfg.rate = v; changed() }
            SDivider()
            SettingButton("Hear it", "Plays a sample lap time", "play.fill", Sys.green) {
                // Does nothing when AppCore.feedback is null.
                AppCore.feedback?.say("Lap 3. 1 minute 2.4 seconds. Best lap.")
            }
        }

        SCard("Voice control", "With voice control on, QuateRel keeps listening for your wake word followed by a command, for example \"$wake top speed\". It uses the microphone the whole time (more battery), and with a Bluetooth helmet headset the sound can drop in quality while it listens. It turns itself off while a crash alert is running.") {
            SettingToggle(
                "Voice control",
                if (voiceOn) "Listening for \"$wake\"" else "Talk to QuateRel while you ride",
                if (voiceOn) "mic.fill" else "mic.slash.fill", Sys.pink, voiceOn,
            ) { v: Boolean ->
                // Ask for the microphone when turning on without permission.
                if (v && !VoiceLink.permitted() && activity != null) activity.askMic()
                // The microphone request is made before the setting is stored, and the setting is
                // stored whatever the permission outcome.
                VoiceCfg.control = v; changed()
            }
            SDivider()
            // The entry is lowercased and trimmed before storing, so " Dirt " becomes "dirt"; an
            // empty entry stores an empty wake word, which this screen displays as "dirt".
            SettingField("Wake word", "waveform", Sys.indigo, "dirt", VoiceCfg.wake) { v: String ->
                VoiceCfg.wake = v.lowercase().trim(); changed()
            }
        }

        SCard("Commands") {
            voiceCommands.forEachIndexed { i, (phrase, does) ->
                if (i > 0) SDivider()
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.Top) {
                    // weight(1f) lets the phrase take the free width, pushing the description to
                    // the right edge.
                    BodyText("\"$wake $phrase\"", 15f, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    BodyText(does, 13f, FontWeight.Normal, Pal.dim, align = TextAlign.End)
                }
            }
        }

        SCard {
            SettingToggle("Say road names", "\"Approaching Bear Canyon Trail\"", "map.fill", Sys.teal, Cfg.sayTrailNames) { Cfg.sayTrailNames = it; changed() }
        }

        // Restores the defaults for the first three cards; the road-names toggle is left as it is.
        ResetPageButton("voice and sound") {
            Cfg.announceLaps = true; Cfg.speakTopSpeed = false; Cfg.speakTarget = true
            Cfg.lapHaptic = true; VoiceCfg.lang = ""; VoiceCfg.rate = "normal"
            VoiceCfg.control = false; VoiceCfg.wake = "dirt"; changed()
        }
    }
}

/**
 * Every setter on this screen calls this right after writing its value.
 */
private fun changed() { AppCore.settingsChanged(); Bus.changed() } // tell the app and the UI that settings changed
