/*
 * Card of three switches for spoken top speed, spoken pace against target and voice commands; each
 * handler stores its flag, then calls extrasStepChanged.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.quaterel.app.MainActivity
import com.quaterel.core.Cfg
import com.quaterel.core.VoiceCfg
import com.quaterel.core.VoiceLink

@Composable
internal fun ColumnScope.SpeakSettings() {
    SCard {
        SettingToggle("Speak top speed", "After each lap", "bolt.fill", Sys.orange,
            Cfg.speakTopSpeed) { Cfg.speakTopSpeed = it; extrasStepChanged() }
        SDivider()
        SettingToggle("Speak pace against target", null, "scope", Sys.green,
            Cfg.speakTarget) { Cfg.speakTarget = it; extrasStepChanged() }
        SDivider()
        // Looked up from the composition's context and may be null, in which case the mic prompt
        // is skipped.
        val activity: MainActivity? = LocalContext.current.findMainActivity()
        SettingToggle("Voice commands", "\"dirt top speed\"", "mic.fill", Sys.indigo,
            VoiceCfg.control) {
            // Turning off, or turning on with permission already granted, asks nothing; the flag
            // is set whatever the prompt's outcome.
            if (it && !VoiceLink.permitted()) activity?.askMic()  // only prompt when actually turning on
            VoiceCfg.control = it; extrasStepChanged()
        }
    }
}
