/*
 * Supplies three composable column bodies for a settings screen: Ruig's controls, a confetti
 * button and a read-only status list. Each toggle takes its on state from a Ruig property and
 * writes the new value back through onChange, so what it shows comes from Ruig, not from local
 * state. Rows after the master toggle appear only while Ruig.enabled is true. The snooze rows
 * appear only while offUntilMs is set and still ahead of Clock.now().
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Clock
import com.quaterel.core.DeviceMonitor
import com.quaterel.core.Fx
import com.quaterel.core.RiderStats
import com.quaterel.core.Ruig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ComposableSingletonsRuigUi {
    /**
     * The master toggle comes first, and every row below it sits inside the Ruig.enabled branch,
     * so turning Ruig off collapses this section to that one row.
     */
    internal val lambda1: @Composable ColumnScope.() -> Unit = {
        SettingToggle(
            title = "Ruig",
            subtitle = if (Ruig.enabled) "He's watching" else "Off",
            icon = "exclamationmark.octagon.fill",
            tint = Sys.red,
            on = Ruig.enabled,
            onChange = { Ruig.enabled = it },
        )
        if (Ruig.enabled) {
            SDivider()
            SettingToggle(
                title = "Ruig mode",
                subtitle = "Red, gold and blocky",
                icon = "paintbrush.pointed.fill",
                tint = Sys.orange,
                on = Ruig.mode,
                onChange = { Ruig.mode = it },
            )
            SDivider()
            // The subtitle uses the first element of the pair returned by ruleOfTheDay(), and a
            // tap pushes Dest.RuigRules onto Nav.
            SNavRow("Ruig's rules", "Rule ${Ruig.ruleOfTheDay().first} today", "list.number", Sys.red) {
                Nav.push(Dest.RuigRules)
            }
            SDivider()
            SettingToggle(
                title = "Ruig speaks when he pops up",
                subtitle = null,
                icon = "speaker.wave.2.fill",
                tint = Sys.blue,
                on = Ruig.voice,
                onChange = { Ruig.voice = it },
            )
            SDivider()
            SettingButton("Summon Ruig", subtitle = null, icon = "exclamationmark.octagon.fill", tint = Sys.red) {
                Ruig.trigger()
            }
            SDivider()
            SettingButton("Ask Ruig for wisdom", subtitle = null, icon = "quote.bubble.fill", tint = Sys.purple) {
                // random() picks a new quote on each tap and throws if ruigQuotes is empty.
                Fx.say(ruigQuotes.random())
            }
            // A null offUntilMs, or one already in the past, shows no snooze rows. The value is
            // read as epoch milliseconds, so "h:mm a" shows 14:05 as 2:05 PM in an English locale.
            Ruig.offUntilMs?.let { sleepUntil ->
                if (sleepUntil > Clock.now()) {
                    SDivider()
                    SettingValue(
                        title = "Snoozed until",
                        icon = "moon.zzz.fill",
                        tint = Sys.indigo,
                        value = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(sleepUntil)),
                    )
                    SDivider()
                    SettingButton("Turn him back on now", subtitle = null, icon = "bell.fill", tint = Sys.green) {
                        Ruig.enableAgain()
                    }
                }
            }
        }
    }

    internal val lambda2: @Composable ColumnScope.() -> Unit = {
        SettingButton("Confetti", subtitle = "Because you earned it", icon = "party.popper.fill", tint = Sys.pink) {
            // Each tap runs the confetti, the unlock sound and the success haptic, in that order.
            Confetti.fire()
            Fx.beep("unlock")
            Fx.haptic("success")
        }
    }

    /**
     * The battery row clamps batteryPct at zero, so a reading of -1 shows as 0%, and it adds "
     * (charging)" while the device is charging.
     */
    internal val lambda3: @Composable ColumnScope.() -> Unit = {
        SettingValue("Version", icon = "number", tint = Sys.gray, value = "beta 9.8")
        SDivider()
        SettingValue("Phone heat", icon = "thermometer.medium", tint = Sys.orange, value = DeviceMonitor.heatName)
        SDivider()
        SettingValue(
            "Battery",
            icon = "battery.75percent",
            tint = Sys.green,
            value = "${DeviceMonitor.batteryPct.coerceAtLeast(0)}%" + if (DeviceMonitor.charging) " (charging)" else ""
        )
        SDivider()
        SettingValue("XP", icon = "star.fill", tint = Sys.yellow, value = RiderStats.xp.toString())
        if (Ruig.enabled || RiderStats.ruigStrikes > 0) {
            // The strikes row stays visible after Ruig is turned off, as long as at least one
            // strike has been recorded.
            SDivider()
            SettingValue("Ruig strikes", icon = "exclamationmark.octagon.fill", tint = Sys.red, value = RiderStats.ruigStrikes.toString())
        }
        SDivider()
        SettingValue("Best laps set", icon = "stopwatch.fill", tint = Sys.blue, value = RiderStats.bestLapCount.toString())
    }
}
