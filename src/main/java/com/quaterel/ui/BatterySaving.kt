/*
 * Builds the battery-saving settings page in Compose. It shows a status card and a stats row read
 * live from DeviceMonitor, then cards whose controls write straight into PowerSaver, Cfg and
 * VoiceCfg. Most control callbacks store the new value and then call AppCore.settingsChanged,
 * either directly or through screenChanged, which also reapplies keep-screen-on on the main
 * activity. Changing the GPS mode or resetting the page also restarts location in the
 * TrackingService instance, when one exists. LowBatteryCard holds the low-battery warning settings
 * as a separate composable.
 */
package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.app.TrackingService
import com.quaterel.core.Cfg
import com.quaterel.core.DeviceMonitor
import com.quaterel.core.PowerSaver
import com.quaterel.core.VoiceCfg
import com.quaterel.core.VoiceLink
import com.quaterel.core.fmtHoursLeft
import java.util.Locale

/**
 * Maps DeviceMonitor.heat to a colour: 0 is good, 1 is yellow and 2 is warn. Any other value,
 * negatives included, falls through to bad.
 */
fun getHeatColor(): Color =
    when (DeviceMonitor.heat) {
        0 -> Pal.good
        1 -> Pal.yellow
        2 -> Pal.warn
        else -> Pal.bad
    }

@Composable
fun BatterySavingScreen() {
    // Read so the screen recomposes when the app's revision changes
    AppCore.rev
    val ctx = LocalContext.current
    // Negative readings are clamped so the screen never shows a value below 0%. For example, -1
    // displays as 0%.
    val pct = DeviceMonitor.batteryPct.coerceAtLeast(0)
    val charging = DeviceMonitor.charging
    val left = DeviceMonitor.hoursLeft
    // Charging at 80 reads "Charging, 80%", and otherwise "Battery 80%".
    val heroTitle = (if (charging) "Charging, " else "Battery ") + pct + "%"
    // The power saver message takes priority over the time-left estimate. When neither applies,
    // the heat name is shown, lowercased with Locale.ROOT so the text does not change with the
    // device language.
    val heroSub =
        if (PowerSaver.active) {
            "Power saver is on. The screen is dimmed and the group updates less often."
        } else if (left != null) {
            "About " + fmtHoursLeft(left) + " left at the rate you're using it."
        } else {
            "The phone is " + DeviceMonitor.heatName.lowercase(
                    Locale.ROOT,
                ) + ". The drain rate shows after about 10 minutes off the charger."
        }
    SettingsPage("Battery saving") {
        // Charging always gets the bolt icon and the good tint. When not charging, the icon and
        // tint use different thresholds. 50% and above shows the three-quarter icon, and 25% and
        // above gets the green tint. So 30% shows the quarter icon in green, and 20% shows it in
        // the bad colour.
        StatusHeroCard(
            icon = if (charging) "battery.100.bolt" else if (pct >= 50) "battery.75percent" else "battery.25percent",
            tint = if (charging) Pal.good else if (pct >= 25) Sys.green else Pal.bad,
            title = heroTitle,
            detail = heroSub,
        )

        SCard {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 14.dp),
            ) {
                HeroStat("BATTERY", "$pct%", Modifier.weight(1f), if (charging) Pal.good else Color.White)
                // The drain rate is formatted with no decimals and a literal percent sign, so 7.6
                // shows as "8%/h". A null rate shows "--".
                HeroStat("USING", DeviceMonitor.drainPerHour?.let { "%.0f%%/h".format(it) } ?: "--", Modifier.weight(1f), Pal.accent)
                HeroStat("LEFT", left?.let { fmtHoursLeft(it) } ?: "--", Modifier.weight(1f))
                HeroStat("HEAT", DeviceMonitor.heatName, Modifier.weight(1f), getHeatColor())
            }
        }

        SCard(
            "Screen",
            "The screen is the biggest battery drain. \"While riding\" keeps it on when you're moving, a lap is running or a countdown or crash alert is going, and lets it sleep when you're stopped in the pits.",
        ) {
            SettingTiles(
                listOf(
                    Triple("riding", "While riding", "bicycle"),
                    Triple("always", "Always on", "sun.max.fill"),
                    Triple("never", "Phone decides", "moon.fill"),
                ),
                current = if (Cfg.keepScreenOn) PowerSaver.screenAwake else "never",
                onPick = {
                    PowerSaver.screenAwake = it
                    Cfg.keepScreenOn = it != "never"
                    ctx.screenChanged()
                },
            )
        }

        // The mode is read once for the description. Any value other than "precise" or "saver",
        // including "standard", gets the Balanced text.
        val locationMode = PowerSaver.locationMode
        SCard(
            "GPS",
            when (locationMode) {
                "precise" -> "Uses the most power. Only worth it on a charger."
                "saver" -> "Updates every few metres, so lap times can be off by a fraction of a second. Best for long trail rides."
                else -> "Recommended. Full GPS accuracy without the extra sensors, good for lap timing."
            },
        ) {
            SettingTiles(
                listOf(
                    Triple("standard", "Balanced", "location.fill"),
                    Triple("saver", "Saver", "leaf.fill"),
                    Triple("precise", "Precise", "scope"),
                ),
                current = PowerSaver.locationMode,
                onPick = {
                    PowerSaver.locationMode = it
                    TrackingService.instance?.restartLocation()
                    AppCore.settingsChanged()
                },
            )
        }

        SCard(
            "Power saver",
            "Dims the screen, sends your position to the group every 3 seconds instead of every second, and stops the shift lights flashing. GPS stays at full accuracy so laps stay exact.",
        ) {
            SettingToggle(
                "Power saver on now",
                if (PowerSaver.autoOn) "On by itself, the battery is low" else null,
                "bolt.slash.fill",
                Sys.green,
                PowerSaver.manual,
            ) {
                PowerSaver.manual = it
                ctx.screenChanged()
            }
            SDivider()
            SettingToggle(
                "Switch on by itself",
                "When the battery gets low",
                "bolt.badge.automatic.fill",
                Sys.mint,
                PowerSaver.auto,
            ) {
                PowerSaver.auto = it
                ctx.screenChanged()
            }
            // The threshold slider is shown only while automatic switching is enabled.
            if (PowerSaver.auto) {
                SDivider()
                SettingSlider(
                    "Switch on below",
                    "battery.25percent",
                    Sys.orange,
                    PowerSaver.autoBelowPct.toDouble(),
                    10.0..50.0,
                    5.0,
                    "${PowerSaver.autoBelowPct}%",
                ) {
                    // The slider moves in steps of 5 over 10 to 50 and hands back a Double, which
                    // is truncated for storage. For example, 35.0 is stored as 35.
                    PowerSaver.autoBelowPct = it.toInt()
                    ctx.screenChanged()
                }
            }
            SDivider()
            SettingSlider(
                "Brightness in power saver",
                "sun.min.fill",
                Sys.yellow,
                PowerSaver.brightness,
                0.1..0.6,
                0.05,
                "${Math.round(PowerSaver.brightness * 100)}%",
            ) {
                PowerSaver.brightness = it
                ctx.screenChanged()
            }
        }

        LowBatteryCard()

        SCard("Graphics", "Glow effects make the phone draw more. Switching them off also redraws the screens.") {
            SettingToggle("Lap flash and glow", "Off makes the phone draw less on every screen", "sparkles", Sys.mint, Cfg.fx) {
                Cfg.fx = it
                AppCore.settingsChanged()
            }
            SDivider()
            SettingToggle("Glossy dashboard", "Ride Console screens only", "apple.logo", Sys.purple, Cfg.glassUi) {
                Cfg.glassUi = it
                AppCore.settingsChanged()
            }
        }

        SCard(
            "Big drains",
            "Voice keeps the microphone and speech recognition running, which is the most expensive feature in the app. The rider group keeps the network busy.",
        ) {
            SettingToggle("Voice commands and safe word", null, "mic.fill", Sys.pink, VoiceCfg.control) {
                // Turning voice on without microphone permission starts a permission request
                // through the main activity. The flag is set in the same step, without waiting for
                // the answer.
                if (it && !VoiceLink.permitted()) ctx.findMainActivity()?.askMic()
                VoiceCfg.control = it
                AppCore.settingsChanged()
            }
            SDivider()
            SettingToggle("Rider group", null, "person.3.fill", Sys.cyan, Cfg.groupOn) {
                Cfg.groupOn = it
                AppCore.settingsChanged()
            }
        }

        SCard("Tips") {
            BatterySavingTips()
        }

        ResetPageButton("battery saving") {
            // After the reset, screenChanged reapplies the screen setting and notifies the app.
            // Location is then restarted so that whatever mode the reset leaves in place is used
            // by the tracker.
            PowerSaver.resetBatteryPage()
            ctx.screenChanged()
            TrackingService.instance?.restartLocation()
        }
    }
}

/**
 * Reapplies keep-screen-on through the main activity, then signals a settings change. If
 * findMainActivity returns null, only the settings change is signalled.
 */
private fun Context.screenChanged() {
    findMainActivity()?.applyKeepScreenOn()
    AppCore.settingsChanged()
}

/**
 * Card with the low-battery warning switch, its threshold and the group notice. It is used at the
 * end of the battery page.
 */
@Composable
fun LowBatteryCard() {
    SCard(
        "Low battery warning",
        "A phone that runs flat also stops crash alerts and your rider group. " +
            "You get a banner and a spoken warning at this level, and a second one at half of it. " +
            "Your group can get a quiet notice too, so they know why you dropped off.",
    ) {
        SettingToggle(
            "Tell me when the battery is low", null,
            "battery.25percent", Pal.warn,
            PowerSaver.lowOn,
        ) {
            PowerSaver.lowOn = it
            AppCore.settingsChanged()
        }
        // The threshold slider appears only while the warning is enabled.
        if (PowerSaver.lowOn) {
            SDivider()
            SettingSlider(
                "Warn below", "bolt.slash.fill", Pal.warn,
                PowerSaver.lowPct.toDouble(), 10.0..50.0, 5.0,
                "${PowerSaver.lowPct}%",
            ) {
                // The stepped slider value from 10 to 50 is truncated to a whole percent. For
                // example, 20.0 becomes 20.
                PowerSaver.lowPct = it.toInt()
            }
        }
        SDivider()
        SettingToggle(
            "Tell my rider group", "so they know why you've dropped off",
            "person.3.fill", Pal.accent,
            PowerSaver.lowTellGroup,
        ) {
            // The group notice setting is stored even while the warning itself is off, because
            // this toggle is always shown.
            PowerSaver.lowTellGroup = it
            AppCore.settingsChanged()
        }
    }
}
