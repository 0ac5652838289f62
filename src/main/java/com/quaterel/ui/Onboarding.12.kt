package com.quaterel.ui

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.quaterel.app.AppCore
import com.quaterel.app.NowPlaying

/* ---- extras step ---- */

@Composable private fun ExtrasStep() {
    // Every setter below calls this right after writing, so AppCore hears about each edit; new
    // rows should do the same.
    fun changed() { AppCore.settingsChanged() }
    val rev = AppCore.rev
    SCard("Rider group", footer = "Share your spot with friends using one code. Set it up in Settings > Rider group.") {
        CL.NavigationLink(text = "Set up the rider group", detail = { CL.InfoText(if (AppCore.riderConfigured()) "On" else "Off") })
    }
    SCard("Shift light") {
        // Flags are stored as the strings "1" and "0"; any value other than "1" reads as off.
        SRow("Enable", Binding(AppCore.ghostShiftEnabled() == "1") { AppCore.setGhostShiftEnabled(if (it) "1" else "0"); changed() })
        SRow("Light top speed (km/h)", Binding(AppCore.ghostShiftMax(), { AppCore.setGhostShiftMax(it); changed() }, AppCore.ghostShiftMax()))
    }
    SCard("Sound and voice") {
        SRow("Sound", Binding(AppCore.sound() == "1") { AppCore.setSound(if (it) "1" else "0"); changed() })
        SRow("Voice feedback", Binding(AppCore.voice() == "1") { AppCore.setVoice(if (it) "1" else "0"); changed() })
    }
    SCard("Weather", footer = "Looks up the weather once per session and saves it with the ride. Sends your position, rounded to about 1 km, to open-meteo.com.") {
        SRow("Save weather with rides", Binding(AppCore.weather() == "1") { AppCore.setWeather(if (it) "1" else "0"); changed() })
    }
    SCard("Battery") { SRow("Save battery", Binding(AppCore.eco()) { AppCore.setEco(it); changed() }) }
    SCard("Tips") {
        Hint("lightbulb.fill", "Pause zones silence the timer and speed while you hold still, so calls and warm-ups don't inflate your average.")
        Hint("hand.raised.fill", "Swipe a lap row to delete it. Tap a lap to name it. Swipe a ride in the Rides list to delete the whole session. Change any setting here later on the Settings tab (switch it to Advanced to see all of them).")
    }
}

/* ---- permissions step ---- */

@Composable private fun PermissionsStep() {
    val rev = AppCore.rev
    val ctx = LocalContext.current
    val act = ctx.findMainActivity()
    // With no main activity, every activity-based check here is false and its button does nothing.
    val notifOk = act?.hasNotifications() ?: false
    val micOk = act?.hasPermission(Manifest.permission.RECORD_AUDIO) ?: false
    val camOk = act?.hasPermission(Manifest.permission.CAMERA) ?: false
    // SMS and location status come from AppCore, so they don't depend on act being found.
    val smsOk = AppCore.hasSmsPermission()
    val musicOk = NowPlaying.allowed()
    val locOk = AppCore.hasLocationPermission()

    SCard("Location", footer = "Needed for speed and laps. Choose \"Allow all the time\" in the phone's settings if you want rides to keep recording with the screen off.") {
        // Once location is granted, a badge replaces the row, which is why the row always gets
        // false.
        if (locOk) SRow { StatusBadge("Granted") }
        else PermissionRow("Allow location", "location.fill", Sys.blue, false) { act?.askLocation() }
    }
    SCard("Notifications", footer = "Crash alerts and check-ins.") {
        // The empty callback ignores the result; the row shows notifOk from the check above.
        PermissionRow("Allow notifications", "bell.fill", Sys.red, notifOk) { act?.askPermission(Manifest.permission.POST_NOTIFICATIONS) {} }
    }
    SCard("Texts", footer = "Sends the crash text to your contacts with no tap.") {
        PermissionRow("Allow sending texts", "message.fill", Sys.green, smsOk) { act?.askSms() }
    }
    SCard("Microphone and speech", footer = "For voice commands and the safe word. Skip if you don't use them.") {
        PermissionRow("Allow microphone and speech", "mic.fill", Sys.indigo, micOk) { act?.askPermission(Manifest.permission.RECORD_AUDIO) {} }
    }
    SCard("Camera", footer = "For scanning group QR codes and crash photos.") {
        PermissionRow("Allow camera", "camera.fill", Sys.blue, camOk) { act?.askPermission(Manifest.permission.CAMERA) {} }
    }
    SCard("Music", footer = "For the Now playing box. Android shows what's playing through notification access.") {
        // Music access opens a settings screen rather than a permission dialog.
        PermissionRow("Allow music access", "music.note", Sys.red, musicOk) { act?.let { NowPlaying.openAccessSettings(it) } }
    }
    // The body is empty because no permission is requested for motion sensors.
    SCard("Motion", footer = "Lean angle, jumps and crash detection use the motion sensors. Android doesn't ask for those.") { }
    Hint("info.circle", "Skipped one? No problem. Android asks again when you first use the feature.")
}
