/*
 * Builds the moto race settings group: a toggle for moto.on and, only while it is on, menus for
 * race minutes and extra laps plus a restart button. The toggle and the restart change moto and
 * then call Bus.changed(); the two menus only set moto fields.
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.MotoRace

@Composable
fun MotoRaceSettings(moto: MotoRace, motoStatus: String) {
    // Read so the switch follows moto.on: the parameters stay the same object.
    AppCore.rev
    SettingToggle("Moto mode", subtitle = if (moto.on) moto.summary else "Off",
        icon = "flag.checkered", tint = Sys.red,
        on = moto.on, onChange = { moto.on = it; Bus.changed() })
    if (moto.on) {
        SDivider()
        // Offers 5 to 30 minutes in steps of 5; the picked key string is turned back into minutes
        // with toInt().
        SettingMenu("Race time", subtitle = null, icon = "timer", tint = Sys.orange,
            current = "${moto.minutes} min",
            options = listOf(5, 10, 15, 20, 25, 30).map { it.toString() to "$it min" },
            onPick = { moto.minutes = it.toInt() })
        SDivider()
        // With extraLaps 2 this reads "Plus 2 laps"; 1 drops the s, and 0 reads "Finish the lap".
        SettingMenu("When the time is up", subtitle = null, icon = "plus.circle.fill", tint = Sys.yellow,
            current = if (moto.extraLaps == 0) "Finish the lap" else "Plus ${moto.extraLaps} lap" + if (moto.extraLaps == 1) "" else "s",
            options = listOf("0" to "Finish the lap", "1" to "Plus 1 lap", "2" to "Plus 2 laps", "3" to "Plus 3 laps"),
            onPick = { moto.extraLaps = it.toInt() })
        SDivider()
        SettingButton("Restart the moto", subtitle = motoStatus,
            icon = "arrow.counterclockwise", tint = Sys.blue,
            onClick = { moto.reset(); Bus.changed() })
    }
}
