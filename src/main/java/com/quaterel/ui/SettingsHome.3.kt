package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.MotoRace
import com.quaterel.core.PowerSaver
import com.quaterel.core.VoiceCfg
import com.quaterel.core.VoiceLink

/** Quick-switch tiles: a caption over two rows of four toggles. */
@Composable
private fun QuickSwitches() {
        // Order sets placement: entries 0–3 fill the first row and 4–7 the second. The label also
        // selects the setter in set().
        val tiles = listOf(
            Triple("exclamationmark.shield.fill", "Crash detection", Cfg::crashOn),
            Triple("person.3.fill", "Rider group", Cfg::groupOn),
            Triple("speaker.wave.2.fill", "Speak laps", Cfg::announceLaps),
            Triple("mic.fill", "Voice control", VoiceCfg::control),
            Triple("bolt.slash.fill", "Power saver", PowerSaver::manual),
            Triple("flag.checkered", "Moto mode", MotoRace::on),
            Triple("hand.raised.fill", "Gloves mode", Cfg::glovesMode),
            Triple("speedometer", "Miles per hour", Cfg::useMph),
        )
        // Caption over two rows of four equally weighted tiles.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Caption("QUICK SWITCHES", Modifier.padding(start = 6.dp))
            // Dispatches by the tile label, so each label here must match the tiles list exactly;
            // an unmatched label changes nothing. "Voice control" is absent because its tile calls
            // voiceToggle instead. Miles per hour also reapplies units.
            fun set(label: String, value: Boolean) {
                when (label) {
                    "Crash detection" -> Cfg.crashOn = value
                    "Rider group" -> Cfg.groupOn = value
                    "Speak laps" -> Cfg.announceLaps = value
                    "Power saver" -> PowerSaver.manual = value
                    "Moto mode" -> MotoRace.on = value
                    "Gloves mode" -> Cfg.glovesMode = value
                    "Miles per hour" -> { Cfg.useMph = value; Cfg.applyUnits() }
                }
            }
            val ctx = LocalContext.current
            // Remembered per context. It reads the current flag when clicked and requests the mic
            // only when turning voice control on without permission. The new value is stored
            // either way.
            val voiceToggle: () -> Unit = remember(ctx) { {
                val v = !VoiceCfg.control // voice mic is the one switch that also asks for permission
                if (v && !VoiceLink.permitted()) { (ctx.findMainActivity())?.askMic() }
                VoiceCfg.control = v
                AppCore.settingsChanged(); Bus.changed()
            } }
            // The screen-lock update runs after the flag flips, so the activity sees the new
            // value.
            val powerToggle: () -> Unit = remember(ctx) { { // power saver also flips the live screen lock
                PowerSaver.manual = !PowerSaver.manual
                ctx.findMainActivity()?.applyKeepScreenOn()
                AppCore.settingsChanged(); Bus.changed()
            } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                for (i in 0..3) QuickTile(tiles[i].second, tiles[i].first,
                    tiles[i].third.get(), Modifier.weight(1f)) {
                    // Negates the value read at click time, not the one shown when composed.
                    if (tiles[i].second == "Voice control") voiceToggle()
                    else if (tiles[i].second == "Power saver") powerToggle()
                    else { set(tiles[i].second, !tiles[i].third.get()); AppCore.settingsChanged(); Bus.changed() }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                for (i in 4..7) QuickTile(tiles[i].second, tiles[i].first,
                    tiles[i].third.get(), Modifier.weight(1f)) {
                    if (tiles[i].second == "Voice control") voiceToggle()
                    else if (tiles[i].second == "Power saver") powerToggle()
                    else { set(tiles[i].second, !tiles[i].third.get()); AppCore.settingsChanged(); Bus.changed() }
                }
            }
        }
}
