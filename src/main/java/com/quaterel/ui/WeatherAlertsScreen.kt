/*
 * Builds the settings screen for forecast-based weather and fire warnings, plus two helpers it can
 * use. The screen reads live state from the WeatherAlerts object and writes each slider and toggle
 * straight back to that object's fields. Reading AppCore.rev at the top, and again inside the
 * thresholds card, makes both parts redraw when that value changes. checkNow forces a forecast
 * refresh from the group position or the tracker's last GPS fix, and open hands a web address to
 * another app.
 */
package com.quaterel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Units
import com.quaterel.core.WeatherAlert
import com.quaterel.core.WeatherAlerts

/** Opens a web page in whatever app handles it; with none, the tap does nothing. */
internal fun open(ctx: Context, url: String) {
    // The new-task flag lets a Context that is not an Activity, such as the application, launch
    // the viewer. Any exception thrown by the launch is dropped here, so a failed launch never
    // reaches the caller.
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
}

/** Fetches the forecast now, from the same position the background check uses. */
internal fun checkNow() {
    // Latitude and longitude each fall back on their own, from the group's own position to the
    // last fix. With neither available, both are passed as null.
    val fix = AppCore.tracker.lap.lastFix
    WeatherAlerts.refresh(AppCore.group.myLat ?: fix?.lat, AppCore.group.myLon ?: fix?.lon, AppCore.tracker.sessionRunning, true)
}

/** One warning: its icon tinted by severity, the headline and the full advice. */
@Composable
fun RowScope.WeatherAlertDetail(a: WeatherAlert) {
    // Severity 2 tints the icon red and 1 tints it orange; 0, negative or any other value falls
    // through to blue.
    IconTile(a.icon, when (a.severity) { 2 -> Sys.red; 1 -> Sys.orange; else -> Sys.blue })
    // The weight makes the text column take whatever width of the row the icon tile leaves.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        BodyText(a.title, 16f, FontWeight.SemiBold)
        BodyText(a.detail, 13f, color = Pal.dim)
    }
}

@Composable
fun WeatherAlertsScreen() {
    // Reading rev subscribes this composable to it, so a change to rev redraws the page with fresh
    // WeatherAlerts values.
    AppCore.rev
    val ctx = LocalContext.current
    val w = WeatherAlerts
    val alerts = w.alerts
    SettingsPage("Weather and fire alerts") {
        // The hero tint is red if any alert has severity 2 or more, orange if any alert exists at
        // all, and blue otherwise; for severities [1, 2] it is red. While Cfg.safeMode is on, its
        // message replaces the status line, but the switch still writes w.enabled.
        StatusHeroCard(w.now?.icon ?: "cloud.sun.fill",
            if (alerts.any { it.severity >= 2 }) Sys.red else if (alerts.isNotEmpty()) Sys.orange else Sys.blue,
            w.now?.summary ?: "Weather alerts", if (Cfg.safeMode) "Off while safe mode is on." else w.status, w.enabled) { w.enabled = it }
        SCard("Next six hours") { with(AlertsCardContent(alerts)) { Content() } }
        SCard("Warn me about", "Only your rough position (about 1 km) goes to Open-Meteo. The fire signal is an estimate from the forecast, not an official rating.") {
            // Read here: this card captures nothing that changes, so it is skipped unless it reads rev.
            AppCore.rev
            // The heat threshold moves from 25 to 45 in steps of 1 and is kept in w.heatC;
            // Units.temp only formats the label.
            SettingSlider("Heat", "thermometer", Sys.red, w.heatC, 25.0..45.0, 1.0, Units.temp(w.heatC)) { w.heatC = it }
            SDivider()
            // The gust threshold moves from 30 to 100 in steps of 5, kept in w.gustKmh and
            // labelled through Units.speed.
            SettingSlider("Gusts", "wind", Sys.teal, w.gustKmh, 30.0..100.0, 5.0, Units.speed(w.gustKmh)) { w.gustKmh = it }
            SDivider()
            SettingToggle("Thunderstorms", null, "cloud.bolt.rain.fill", Sys.purple, w.stormOn) { w.stormOn = it }
            SDivider()
            SettingToggle("Rain", null, "cloud.rain.fill", Sys.blue, w.rainOn) { w.rainOn = it }
            SDivider()
            SettingToggle("Fire weather", null, "flame.fill", Sys.orange, w.fireOn) { w.fireOn = it }
            SDivider()
            SettingToggle("Sunset", "In the last 45 minutes of light", "sunset.fill", Sys.yellow, w.sunsetOn) { w.sunsetOn = it }
            SDivider()
            SettingToggle("Say it out loud", "Once a day, while riding", "speaker.wave.2.fill", Sys.green, w.speakOn) { w.speakOn = it }
        }
        SCard("Official sources") { LinksCardContent(ctx) }
        ResetPageButton("weather alerts") { w.resetPage() }
    }
}
