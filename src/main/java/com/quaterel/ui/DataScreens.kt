/*
 * Builds the data-management screens: backup and restore, app reset, the feedback report, the
 * laptop dashboard page, and the terms of service, both as a reader and as the first-run gate.
 * Making a backup, the dashboard page or the feedback report follows one pattern. A working flag
 * swaps the button for a WorkingRow, the job runs later through Core.later, a problem string
 * carries any error text, and an outFile state holds the result, which ShareFileRow then offers
 * for sharing. Restore and both kinds of reset end on ClosingPage and then call AppExit.handler
 * after a short delay. The shared termsSections list feeds TermsBody, which both TermsScreen and
 * TermsGate draw.
 */
package com.quaterel.ui

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.AppCore
import com.quaterel.app.Export
import com.quaterel.app.WebDashboard
import com.quaterel.core.AppExit
import com.quaterel.core.AppLog
import com.quaterel.core.AppReset
import com.quaterel.core.Backup
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.Core
import com.quaterel.core.CrashCfg
import com.quaterel.core.Db
import com.quaterel.core.DeviceMonitor
import com.quaterel.core.Fx
import com.quaterel.core.Units
import com.quaterel.core.fmtNum
import com.quaterel.core.getBool
import com.quaterel.core.getLong
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/** Version and date of the terms. */
const val TERMS_VERSION = 2

/**
 * Shown as is under the terms in TermsBody after "Last updated". It is display text and nothing
 * parses it.
 */
const val TERMS_UPDATED = "22 Oct 2026"

/**
 * Each entry holds an icon name, a colour, a title, the full text and a one-line summary.
 * TermsBody uses the title as the key for whether a card is open, so titles must stay unique. With
 * two equal titles, both cards would open together and the open set could never reach the list
 * size, so "Collapse all" would never show.
 */
val termsSections: List<TermsSection> = listOf(

    TermsSection("doc.text.fill", Sys.blue, "1. Using QuateRel",
        "QuateRel is a free hobby app for tracking your own rides: speed, laps, routes and stats. " +
        "It is for personal, non-commercial use. By using it you agree to these terms. " +
        "If you are under 18, a parent or guardian should read and agree for you.",
        "Free, for your own riding. Under 18? A parent or guardian agrees for you."),

    TermsSection("exclamationmark.triangle.fill", Sys.orange, "2. Riding is dangerous",
        "Dirt biking can cause serious injury or death. You ride at your own risk. Don't look at " +
        "or touch your phone while the bike is moving, mount it securely, wear proper gear, ride " +
        "within your limits, and only ride where it is legal and you have permission. Follow all " +
        "road rules and local laws. You are responsible for your own safety and for everyone you " +
        "ride with.",
        "You ride at your own risk. Never touch the phone while moving."),

    TermsSection("gauge.with.dots.needle.bottom.50percent", Sys.green, "3. Numbers are estimates",
        "Speed, lap times, distance, heading, lean angle, wheelies, jump height and distance, fuel, " +
        "battery and everything else QuateRel shows come from your phone's sensors and are estimates. " +
        "They can be wrong, late or missing, especially with weak GPS. Don't use them for race " +
        "results, timing disputes, speed limits, legal matters or safety decisions. QuateRel is not " +
        "a certified speedometer or timing system. Hazard pin warnings only cover pins someone has " +
        "dropped, and can come late or not at all.",
        "Readings come from your phone's sensors and can be wrong."),

    TermsSection("cross.case.fill", Sys.red, "4. Crash detection and alerts",
        "Crash detection, crash texts and group alerts are a best-effort extra. They can miss a " +
        "crash, trigger by mistake, or fail to send because of phone settings, battery saving, " +
        "signal, permissions, carrier limits or Android limits. QuateRel is not an emergency service " +
        "and must never be your only safety plan. In an emergency call 000 (or your local " +
        "emergency number) and ride with others when you can.",
        "Best effort only. QuateRel is not an emergency service."),

    TermsSection("person.2.fill", Sys.purple, "5. Group features",
        "If you turn on nearby riders, your name, bike name, position, speed and lap times are " +
        "shared with the other riders in your group, and you see theirs. If you share hazard pins, " +
        "each pin's spot, type and note go to the riders in your group too. Only share with people " +
        "you trust and switch it off when you're done. Flags, pins and warnings from other riders " +
        "are helpful hints, not guarantees that a hazard is or isn't there.",
        "Only riders in your group see what you share. Share with people you trust."),

    TermsSection("lock.shield.fill", Sys.teal, "6. Your data and privacy",
        "Your rides, laps, routes, settings and stats are stored on your phone. There is no " +
        "account, no ads and no tracking, and the developer does not receive your data unless you " +
        "make a public rider profile (see 6a). The app only uses the internet when you use a feature " +
        "that needs it: the weather lookup (sends your approximate position to Open-Meteo), map " +
        "pictures (from OpenStreetMap), group sharing with nearby riders, the friend system and chat " +
        "(a friend code plus scrambled online status and chat messages that go through the same " +
        "public relay as the rider group, never your location), and the text message you set up for " +
        "crash alerts. Feedback and logs are shared only when you " +
        "choose to send them, and they are written to avoid including locations or phone numbers. " +
        "The home screen widget shows your latest ride and stats on your own phone only. A backup " +
        "file from Backup and restore holds your rides, routes, tracks, pins and settings, and goes " +
        "wherever you save or send it, so keep it somewhere private. Deleting the app or using " +
        "Reset app removes your data from the phone. Back up anything you care about.",
        "Stored on your phone. No account, no ads, no tracking."),

    TermsSection("person.crop.square.filled.and.at.rectangle.fill", Sys.pink, "6a. Public rider profiles",
        "Making a rider profile is optional. If you make one, your username, name, photo, bike, " +
        "race number, where you ride, bio and any stats you choose to show are stored on the QuateRel " +
        "server and can be seen by anyone who uses QuateRel. If Post my rides is on, a summary of each " +
        "ride (date, track name, laps, best lap, distance, top speed and best air, never your " +
        "location or route) is posted too, and riders who follow you see it. Only post what you're " +
        "happy for anyone to see, and don't use a photo or name that isn't yours. You must not post " +
        "anything abusive, sexual, hateful, illegal or that pretends to be someone else. The developer " +
        "can remove any profile or ride for any reason. You can delete your profile any time in " +
        "Riders > You, which removes it, your followers and your shared rides from the server.",
        "Optional. If you make one, anyone with QuateRel can see it."),

    TermsSection("hand.raised.fill", Sys.indigo, "7. Permissions",
        "QuateRel asks for location, motion, notifications, microphone (for voice control and the " +
        "cancel word) and sending texts, depending on what you switch on. You can change any of " +
        "these in the phone's Settings app. Some features stop working without them.",
        "Only asked for what you switch on. Change them any time."),

    TermsSection("hammer.fill", Sys.gray, "8. Beta software",
        "QuateRel is in beta. Features can change, break or disappear, and you may lose data. " +
        "Updates may need you to agree to new terms.",
        "Things may change or break. Back up rides you care about."),

    TermsSection("shield.fill", Sys.cyan, "9. No warranty and limit of liability",
        "QuateRel is provided \"as is\" with no promises that it is accurate, reliable, always " +
        "available or fit for any purpose. To the fullest extent the law allows, the developer is " +
        "not liable for any injury, death, loss, damage, lost data, fines or costs that come from " +
        "using or not being able to use QuateRel, including from wrong readings or a missed or false " +
        "alert. Nothing in these terms takes away any right you have under the Australian Consumer " +
        "Law or any other law that can't be excluded.",
        "Provided as is. Your consumer-law rights still apply."),

    TermsSection("scalemass.fill", Sys.brown, "10. Law and contact",
        "These terms are governed by the laws of Victoria, Australia. Questions or problems: use " +
        "Settings > Send feedback.",
        "Victorian law applies. Questions go through Send feedback."),
)

// ------------------------------------------------------------------ backup

private fun makeBackup(
    working: MutableState<Boolean>, problem: MutableState<String>,
    context: Context, outFile: MutableState<File?>,
) {
    // Set before the deferred job so the card shows WorkingRow at once. The problem text is
    // cleared so an error from an earlier try doesn't stay next to a new attempt.
    working.value = true
    problem.value = ""
    // The job runs after a 150 ms delay, with working already true, so the button can't be tapped
    // again while the backup is being built.
    Core.later(150) {
        try {
            // Uses the same includeRecordings flag that the Recordings row on this screen reports,
            // so the row matches what goes into the file.
            val data = Backup.make(Backup.includeRecordings)
            // Assigning outFile is what makes the "Share the backup" row appear under the button.
            val f = Export.writeExport(context, Backup.fileName(), data)
            outFile.value = f
            Fx.haptic("success")
        } catch (e: Exception) {
            // Any exception, whether from building the data or writing the file, gives this one
            // message. outFile keeps whatever file an earlier successful run left there.
            problem.value = "The backup couldn't be made."
        }
        // Runs after both the success and the failure branch, so the button always comes back.
        working.value = false
        // Called on success and failure alike, once working has been cleared.
        Bus.changed()
    }
}

/**
 * Shows how old the last backup is and makes a new backup file. It also reads a picked file and,
 * after a confirm dialog, restores it and closes the app. All per-screen state is held in
 * remember, so a share row or error lasts only while this screen stays composed.
 */
@Composable
fun BackupScreen() {
    AppCore.rev // read to subscribe this screen to app changes
    val context = LocalContext.current
    val problem = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val outFile = remember { mutableStateOf<File?>(null) }
    // Holds the parsed backup between the file pick and the confirm dialog. Restore uses this
    // object and doesn't read the file again.
    val pending = remember { mutableStateOf<Backup.Pending?>(null) }
    val confirmRestore = remember { mutableStateOf(false) }
    // Once true, the whole screen, dialog included, is replaced by ClosingPage until the app
    // exits.
    val restored = remember { mutableStateOf(false) }
    // A millisecond timestamp. Zero or less means no backup has been recorded on this phone.
    val lastAt = Backup.lastAt

    // The early return means nothing below, not even the confirm dialog, is composed after a
    // restore.
    if (restored.value) {
        ClosingPage("Backup restored", "QuateRel is closing. Open it again to carry on.")
        return
    }
    val lastText = if (lastAt <= 0L) {
        "No backup made on this phone yet. Make one now and save it to Files or Google Drive."
    } else {
        // Whole days, found by integer division by 86,400,000 ms. For example, 31 days and 5 hours
        // gives 31, which triggers the month warning, while 29 days and 23 hours gives 29, which
        // doesn't. A lastAt in the future gives a negative count and no warning.
        val days = ((Clock.now() - lastAt) / 86_400_000L).toInt()
        val at = fmtDateTime(lastAt)
        if (days >= 30) "Last backup $at. That's over a month ago." else "Last backup $at."
    }
    SettingsPage("Backup and restore") {
        // The hero colour follows the same rule as BackupNudgeBanner: good once any backup exists,
        // orange otherwise.
        StatusHeroCard(
            "externaldrive.fill.badge.checkmark",
            if (lastAt > 0L) Pal.good else Sys.orange,
            "Backup and restore", lastText,
        )
        SCard(
            "Make a backup",
            "One file with every ride and its map, your tracks, settings, garage, costs, fuel log, " +
            "hazard pins, ghosts, crash photos and achievements. Save it in Files or Google Drive, or " +
            "send it to a new phone. It holds your GPS routes, your emergency contact and your group " +
            "code, so keep it private.",
        ) {
            // Swapping the button for the spinner row is what blocks a second backup from starting
            // while one is pending.
            if (working.value) {
                WorkingRow("Making the backup")
            } else {
                BigButton("Make a backup", Sys.blue) { makeBackup(working, problem, context, outFile) }
            }
            // Shown only after a backup made during this visit, since outFile starts null each
            // time the screen is composed fresh.
            outFile.value?.let { ShareFileRow("Share the backup", it, "application/json") }
            // The problem text is drawn in this card, so a failed file pick or a failed restore
            // also shows its message here.
            if (problem.value.isNotEmpty()) {
                BodyText(problem.value, 15f, FontWeight.SemiBold, Sys.red)
            }
        }
        // Display only. This row has no switch, so the setting is changed somewhere other than
        // this screen.
        SCard {
            SRow {
                SettingLabel(
                    "Recordings",
                    if (Backup.includeRecordings) "Included in the backup" else "Left out of the backup",
                    "video.fill", Sys.orange,
                )
            }
        }
        SCard(
            "Restore",
            "Restoring replaces everything on this phone with what's in the backup: rides, settings " +
            "and all. QuateRel closes when it's done. Open it again and you're back where the backup " +
            "was made.",
        ) {
            BigButton("Choose a backup file", Sys.orange) {
                // Clears an old error before a new pick so a cancelled pick leaves nothing stale.
                problem.value = ""
                // The filter accepts any type, so Backup.read is the only check on what was
                // picked. A null text means the picker was cancelled, and nothing changes. The
                // confirm dialog only opens after Backup.read succeeds, so a file that fails to
                // read never reaches restore.
                context.findMainActivity()?.pickBackup { text ->
                    if (text != null) {
                        // Assigned even when the read fails, so a bad file also throws away any
                        // backup parsed earlier.
                        pending.value = Backup.read(text)
                        if (pending.value != null) confirmRestore.value = true
                        else problem.value = "That file isn't a QuateRel backup."
                    }
                }
            }
        }
        SCard {
            // Opens the page drawn by WebDashboardScreen.
            SNavRow("Laptop dashboard", "Your ride history as a web page", "laptopcomputer", Sys.blue) { Nav.push(Dest.Page("webdashboard")) }
        }
    }
    // Only reached after a successful Backup.read, so pending is expected to be set here. The null
    // check still guards onConfirm.
    if (confirmRestore.value) {
        ConfirmDialog(
            "Replace everything on this phone?",
            "Every ride and setting on this phone is swapped for the ones in the backup. " +
            "This can't be undone.",
            "Restore the backup", destructive = true,
            onConfirm = {
                val p = pending.value
                if (p != null) {
                    try {
                        // Restore runs first. Only if it returns without throwing does the screen
                        // switch to ClosingPage and schedule the exit.
                        Backup.restore(p)
                        Fx.haptic("success")
                        restored.value = true
                        // The 2000 ms delay leaves the closing message on screen before
                        // AppExit.handler runs.
                        Core.later(2000) { AppExit.handler() }
                    } catch (e: Exception) {
                        // On failure the app stays open and this text shows in the Make a backup
                        // card.
                        problem.value = "That backup couldn't be restored."
                    }
                }
            },
            onDismiss = { confirmRestore.value = false },
        )
    }
}

/** How long since the last backup, opening Backup and restore. */
@Composable
internal fun BackupNudgeBanner() {
    // Reads the same lastAt as BackupScreen. A value of zero or less gives the "no backup yet"
    // subtitle and the orange icon.
    val at = Backup.lastAt
    SNavRow("Make a backup first", if (at <= 0L) "No backup made on this phone yet" else "Last backup ${fmtDateTime(at)}",
        "externaldrive.fill.badge.checkmark", if (at > 0L) Pal.good else Sys.orange) { Nav.push(Dest.Page("backup")) }
}

/**
 * Follows the makeBackup pattern. The working flag is set at once, the page is built after 150 ms,
 * and the result or an error lands in outFile or problem. Unlike makeBackup, it doesn't call
 * Bus.changed.
 */
internal fun makeWebDashboard(
    working: MutableState<Boolean>, problem: MutableState<String>,
    context: Context, includeNames: MutableState<Boolean>, outFile: MutableState<File?>,
) {
    working.value = true
    problem.value = ""
    Core.later(150) {
        try {
            // Passes the current includeNames choice. A change to the switch after this point
            // doesn't affect a page already made.
            outFile.value = WebDashboard.make(context, includeNames.value)
            Fx.haptic("success")
        } catch (e: Exception) {
            problem.value = "The page couldn't be made."
        }
        // Cleared on both paths so the button returns whether or not the page was made.
        working.value = false
    }
}

// ------------------------------------------------------------------ reset

@Composable
fun ResetAppScreen() {
    // The two confirm flags are separate, so each reset kind has its own dialog.
    val confirmSettings = remember { mutableStateOf(false) }
    val confirmEverything = remember { mutableStateOf(false) }
    // An empty string means the screen is still live. Any other value becomes the ClosingPage
    // title.
    val message = remember { mutableStateOf("") }

    // Setting message first makes the next composition show ClosingPage. The exit follows after
    // 1800 ms so the rider can read it.
    fun closeApp(text: String) {
        message.value = text
        Fx.haptic("success")
        Core.later(1800) { AppExit.handler() }
    }

    // After a reset only the closing page is drawn, so neither dialog can be reopened.
    if (message.value.isNotEmpty()) {
        ClosingPage(
            title = message.value,
            message = "QuateRel is closing. Open it again to run the setup.",
            titleSize = 20f, iconColor = Sys.green,
        )
        return
    }
    SettingsPage("Reset app") {
        StatusHeroCard(
            "arrow.counterclockwise.circle.fill", Sys.red,
            "Reset app", "Start over, without or with your rides.",
        )
        // Offers a way to back up before erasing, using the same age text as the backup screen.
        SCard(null, "Worth doing before you erase anything.") {
            BackupNudgeBanner()
        }
        SCard(
            "Settings only",
            "Keeps your rides, tracks, garage, fuel log, hazard pins, ghosts, achievements " +
            "and emergency info. Settings go back to defaults and the setup runs again.",
        ) {
            BigButton("Reset settings", Sys.red) { confirmSettings.value = true }
        }
        SCard(
            "Everything",
            "Like a fresh install. Deletes every ride, track, photo, log and setting on this " +
            "phone. It cannot be undone. Backups and files you saved elsewhere are not touched.",
        ) {
            BigButton("Erase everything", Sys.red) { confirmEverything.value = true }
        }
    }
    // In both dialogs the data change runs before closeApp, so the closing page only appears once
    // the reset call has returned.
    if (confirmSettings.value) {
        ConfirmDialog(
            "Reset all settings?",
            "Your rides, tracks, garage, fuel log, achievements and emergency info stay. " +
            "Everything else goes back to the defaults and the setup runs again.",
            "Reset settings", destructive = true,
            onConfirm = {
                AppReset.resetSettings()
                closeApp("Settings reset")
            },
            onDismiss = { confirmSettings.value = false },
        )
    }
    if (confirmEverything.value) {
        ConfirmDialog(
            "Erase everything?",
            "This deletes all rides, tracks, photos, the fuel log, the garage, achievements " +
            "and settings. It cannot be undone.",
            "Erase everything", destructive = true,
            onConfirm = {
                AppReset.eraseEverything()
                closeApp("Everything erased")
            },
            onDismiss = { confirmEverything.value = false },
        )
    }
}

// ------------------------------------------------------------------ feedback

/** Writes the feedback report file; [copied], when given, is cleared since the new report is not copied yet. */
internal fun buildFeedbackReport(
    context: Context, message: MutableState<String>, includeLog: MutableState<Boolean>,
    report: MutableState<String>, outFile: MutableState<File?>, copied: MutableState<Boolean>?,
) {
    // The tracker supplies the crash and test mode switches used below.
    val t = AppCore.tracker
    val sb = StringBuilder()
    sb.appendLine("QuateRel feedback report")
    // The version line is fixed text here and isn't read from the installed package.
    sb.appendLine("Version: beta 9.8")
    // Formatted in the phone's own locale, unlike the file name stamp below.
    sb.appendLine("Time: ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Date())}")
    sb.appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
    sb.appendLine("Phone: ${Build.MANUFACTURER} ${Build.MODEL}")
    // A negative percentage means the level isn't known, and the line is left out of the report.
    val pct = DeviceMonitor.batteryPct
    if (pct >= 0) sb.appendLine("Battery: $pct%")
    // A null PowerManager from the safe cast is reported as Battery Saver off.
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    sb.appendLine("Battery Saver: ${if (pm?.isPowerSaveMode == true) "on" else "off"}")
    sb.appendLine("Phone temperature: ${DeviceMonitor.heatName.lowercase()}")
    sb.appendLine()
    // Two statements on one line: the section heading, then the crash line with the threshold in g
    // and the phone position name.
    sb.appendLine("Settings"); sb.appendLine("Crash detection: ${if (t.crash.enabled) "on" else "off"}, hit strength ${fmtNum(CrashCfg.thresholdG)} g, phone position ${CrashCfg.profileName}")
    sb.appendLine("Nearby riders: ${if (Cfg.groupOn) "on" else "off"}, ${AppCore.group.getGroupStatus()}")
    sb.appendLine("Test mode: ${if (t.test.testMode) "on" else "off"}")
    sb.appendLine("Units: ${Units.speedUnit()}, ${Units.distLabel()}")
    sb.appendLine()
    // An empty message is written as "(none)" so the section is never blank.
    sb.appendLine("Message"); sb.appendLine(message.value.ifEmpty { "(none)" })
    if (includeLog.value) {
        sb.appendLine(); sb.appendLine("Recent log")
        // At most the last 300 log lines, fewer if the log is shorter, one per line. The screen
        // only previews 25 of them.
        sb.appendLine(AppLog.all().takeLast(300).joinToString("\n"))
    }
    report.value = sb.toString()
    // Locale.US keeps the stamp in ASCII digits whatever the phone language. The stamp has
    // one-second resolution, so two reports made in the same second get the same file name.
    val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
    // report keeps the full text and outFile keeps the written file. FeedbackScreen uses only
    // outFile.
    outFile.value = Export.writeExport(context, "QuateRel-feedback-$stamp.txt", report.value)
    // FeedbackScreen passes null, so this only matters for a caller that tracks a copied state.
    copied?.value = false
}

/** Writes a plain-text report file that the rider can share. */
@Composable
fun FeedbackScreen() {
    val context = LocalContext.current
    val message = remember { mutableStateOf("") }
    // The log is included by default. The switch and a tap on the row both flip the same state.
    val includeLog = remember { mutableStateOf(true) }
    val report = remember { mutableStateOf("") }
    val outFile = remember { mutableStateOf<File?>(null) }
    val working = remember { mutableStateOf(false) }
    // A short readout of recent diagnostics so the rider can see what is included.
    val logPreview = remember { mutableStateOf(AppLog.all().takeLast(25).reversed()) }

    SettingsPage("Send feedback") {
        SCard("Message", "Say what went wrong or what you'd like. Nothing is sent until you share the file.") {
            OutlinedTextField(
                value = message.value,
                onValueChange = { message.value = it },
                modifier = Modifier.fillMaxWidth(),
            )
            SRow(Modifier.clickable { includeLog.value = !includeLog.value }) {
                // The count is the preview size, so it tops out at 25 even though the report
                // itself can hold up to 300 lines.
                SettingLabel("Include the recent log", "${logPreview.value.size} recent lines", "doc.plaintext", Sys.gray)
                Switch(includeLog.value, { includeLog.value = it })
            }
            if (includeLog.value) {
                // Preview lines are newest first, because the list was reversed when it was taken,
                // and it is not refreshed while the screen stays open.
                for (line in logPreview.value) {
                    BodyText(line, 12f, FontWeight.Medium, Pal.dim)
                }
            }
        }
        SCard {
            if (working.value) {
                WorkingRow("Writing the report")
            } else {
                // The button is replaced by the spinner row until buildFeedbackReport finishes,
                // which blocks repeat taps.
                BigButton("Make the report", Sys.blue) {
                    working.value = true
                    // The working flag is reset after the write finishes or fails.
                    Core.later(150) {
                        try {
                            // The current message and log choice are read when the job runs, not
                            // when the button was tapped.
                            buildFeedbackReport(context, message, includeLog, report, outFile, null)
                        } catch (e: Exception) {
                            // The button comes back so the rider can try again.
                        }
                        working.value = false
                    }
                }
            }
            // Appears once a report has been written and stays for later reports, pointing at the
            // newest file.
            outFile.value?.let { ShareFileRow("Share the report", it, "text/plain") }
        }
    }
}

// ------------------------------------------------------------------ terms

@Composable
fun TermsBody() {
    // Holds the titles of the sections that are expanded. Empty means every card is collapsed.
    val open = remember { mutableStateOf(emptySet<String>()) }
    // All are open only when the set holds as many titles as there are sections. This relies on
    // titles being unique.
    val allOpen = open.value.size == termsSections.size
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Caption("THE FULL TERMS")
            Spacer(Modifier.weight(1f))
            BodyText(
                if (allOpen) "Collapse all" else "Expand all", 13f, FontWeight.SemiBold, Pal.accent,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                    // Either clears the set or fills it with every title, so a mixed state always
                    // goes to all open first.
                    open.value = if (allOpen) emptySet() else termsSections.map { it.title }.toSet()
                }.padding(4.dp),
            )
        }
        for (s in termsSections) {
            val isOpen = s.title in open.value
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth()
                    .cardSurface(18f)
                    .clickable { open.value = if (isOpen) open.value - s.title else open.value + s.title }
                    .animateContentSize()
                    .padding(14.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    IconTile(s.icon, s.color)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        modifier = Modifier.weight(1f),
                    ) {
                        BodyText(s.title, 15f, FontWeight.Bold)
                        // A blank summary leaves just the title in the header.
                        if (s.summary.isNotEmpty()) {
                            BodyText(s.summary, 13f, FontWeight.Medium, Pal.dim)
                        }
                    }
                    Ico(
                        "chevron.down", 13.dp, Pal.dim,
                        Modifier.padding(top = 4.dp).rotate(if (isOpen) 180f else 0f),
                    )
                }
                if (isOpen) {
                    // The start padding keeps the body text clear of the icon column.
                    Text(s.text, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(start = 42.dp))
                }
            }
        }
        BodyText(
            "Last updated $TERMS_UPDATED", 12f, FontWeight.SemiBold, Pal.dim,
            align = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        )
    }
}

@Composable
fun TermsScreen() {
    // Zero means no acceptance time is stored, and the agreed-on line is hidden.
    val acceptedAt = getLong(Db.store, "termsAcceptedAt", 0L)
    SettingsPage("Terms of service", wide = true) {
        if (acceptedAt > 0L) {
            BodyText(
                "You agreed to these terms on ${fmtDateOnly(acceptedAt)}.", 13f,
                FontWeight.SemiBold, Pal.dim,
            )
        }
        // Same expandable terms as the first-run gate, under the stored acceptance date when there
        // is one.
        TermsBody()
    }
}

/**
 * Four points. Their list positions, not their titles, are the keys the gate uses for ticks.
 */
private val termChecks = listOf(
    TermCheck("exclamationmark.triangle.fill", Sys.orange,
        "Riding is dangerous", "I ride at my own risk and won't touch my phone while the bike is moving."),
    TermCheck("gauge.with.dots.needle.bottom.50percent", Sys.green,
        "Numbers are estimates", "Speed, laps, lean and jumps can be wrong. They're not for race results or legal matters."),
    TermCheck("cross.case.fill", Sys.red,
        "Crash alerts can fail", "QuateRel is not an emergency service. I won't rely on it as my only safety plan."),
    TermCheck("person.fill.checkmark", Sys.blue,
        "Age", "I'm 18 or older, or a parent or guardian has read and agrees to these terms for me."),
)

/** Asks the rider to tick every point before agreeing to the terms. */
@Composable
fun TermsGate(onAccept: () -> Unit) {
    // Holds the indices of the ticked points. The button unlocks only when all four indices are
    // present.
    val ticked = remember { mutableStateOf(emptySet<Int>()) }
    val allTicked = ticked.value.size == termChecks.size
    // A full-screen page: a scrolling column of points and terms above a fixed bottom bar with the
    // agree button.
    Box(Modifier.fillMaxSize()) {
        AppBackdrop()
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(18.dp),
                modifier = Modifier.weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth().padding(top = 28.dp),
                ) {
                    Box(
                        Modifier.size(76.dp).background(Pal.accent.copy(alpha = 0.16f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Ico("checkmark.shield.fill", 34.dp, Pal.accent)
                    }
                    BodyText("Before you ride", 32f, FontWeight.ExtraBold)
                    BodyText(
                        "Tick each one to show you've read it. It takes about a minute.", 15f,
                        FontWeight.Medium, Color.White.copy(alpha = 0.7f), align = TextAlign.Center,
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    termChecks.forEachIndexed { i, check ->
                        val isTicked = i in ticked.value
                        // The corner radius comes from Look.radius, and the clip and the border
                        // share the same shape.
                        val shape = RoundedCornerShape(Look.radius(18f).dp)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.fillMaxWidth()
                                .clip(shape)
                                .background(
                                    if (isTicked) Pal.good.copy(alpha = 0.1f) else Color.White.copy(alpha = 0.05f),
                                )
                                .border(
                                    1.2.dp,
                                    if (isTicked) Pal.good.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.08f),
                                    shape,
                                )
                                .clickable {
                                    Fx.haptic("light")
                                    // Tapping a ticked point unticks it, so the rider can go back.
                                    // The haptic fires either way.
                                    ticked.value = if (isTicked) ticked.value - i else ticked.value + i
                                }
                                .padding(14.dp),
                        ) {
                            IconTile(check.icon, check.color)
                            Column(
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                                modifier = Modifier.weight(1f),
                            ) {
                                BodyText(check.title, 16f, FontWeight.Bold)
                                BodyText(check.text, 14f, FontWeight.Medium, Color.White.copy(alpha = 0.75f))
                            }
                            Ico(
                                if (isTicked) "checkmark.circle.fill" else "circle", 26.dp,
                                if (isTicked) Pal.good else Color.White.copy(alpha = 0.35f),
                            )
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxWidth().cardSurface(18f).padding(14.dp),
                ) {
                    IconTile("lock.shield.fill", Sys.teal)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        modifier = Modifier.weight(1f),
                    ) {
                        BodyText("Your data stays on your phone", 15f, FontWeight.Bold)
                        BodyText(
                            "No account, no ads, no tracking. Only the features you switch on use the internet.",
                            13f, FontWeight.Medium, Pal.dim,
                        )
                    }
                }
                // The full terms sit under the tick list, and their open state is separate from
                // the ticks.
                TermsBody()
                Gap(4)
            }
            // Kept outside the scrolling column so the button stays visible at any scroll
            // position.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
                    .background(Pal.bg.copy(alpha = 0.92f))
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                // The button is disabled until every point is ticked. The label counts the points,
                // giving "Tick all 4 to continue".
                BigButton(
                    if (allTicked) "I agree" else "Tick all ${termChecks.size} to continue",
                    if (allTicked) Pal.accent else Color.White.copy(alpha = 0.1f),
                    enabled = allTicked,
                    textColor = if (allTicked) Color.Black else Color.White.copy(alpha = 0.5f),
                ) {
                    Fx.haptic("medium")
                    // The gate itself stores nothing. Recording the acceptance is left to
                    // onAccept.
                    onAccept()
                }
                Text(
                    "Tapping I agree means you've read and accept the full terms above. You can read them again any time in Settings.",
                    modifier = Modifier.fillMaxWidth(), color = Pal.dim, fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Full-screen confirmation used after a restore or a reset. It has no buttons, so the delayed
 * AppExit.handler call scheduled by the caller is the only way the page ends.
 */
@Composable
private fun ClosingPage(
    title: String, message: String, titleSize: Float = 22f,
    iconColor: Color = Pal.good,
) {
    Box(Modifier.fillMaxSize()) {
        AppBackdrop()
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxSize().padding(32.dp),
        ) {
            Ico("checkmark.circle.fill", 60.dp, iconColor)
            BodyText(title, titleSize, FontWeight.ExtraBold, align = TextAlign.Center)
            BodyText(message, 17f, FontWeight.Normal, Pal.dim, align = TextAlign.Center)
        }
    }
}

/** Row that shares a saved file. */
@Composable
internal fun ShareFileRow(title: String, file: File, mime: String) {
    // Tapping the row hands the existing file to Export.shareExisting with the given MIME type.
    val context = LocalContext.current
    SRow(Modifier.clickable { Export.shareExisting(context, file, mime) }) {
        // The file length is turned into an Int for fmtBytes, and the size is read each time the
        // row is composed.
        SettingLabel(title, fmtBytes(file.length().toInt()), "square.and.arrow.up", Sys.blue)
        Ico("chevron.right", 12.dp, Pal.faint)
    }
}

/** A row with a spinner while something is being prepared. */
@Composable
internal fun WorkingRow(text: String) {
    SRow {
        // A spinner and a text line in a settings row, used while a file is being made.
        Spinner()
        BodyText(text, 17f, FontWeight.Normal, Pal.dim)
    }
}

/**
 * Hosts the dashboard maker. The content composable gets the same working, problem and outFile
 * trio that makeWebDashboard fills.
 */
@Composable
fun WebDashboardScreen() {
    val context = LocalContext.current
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf("") }
    val outFile = remember { mutableStateOf<File?>(null) }
    // Starts from the stored "dashboardNames" value, defaulting to true when nothing is stored.
    // This state is local to the screen.
    val includeNames = remember { mutableStateOf(getBool(Db.store, "dashboardNames", true)) }
    SettingsPage("Laptop dashboard") {
    StatusHeroCard("laptopcomputer", Sys.blue,
                   "Laptop dashboard",
                   "Your ride history as a web page you can open on a computer.")
        SCard("Make the page",
          "You get one file. Send it to your computer, or save it to Google Drive or Files and open it on any computer with a web browser. It has your lap times, distances and speeds, with charts, filters and a CSV download. It has no GPS positions in it, and it never connects to the internet. It's a snapshot, so make a new one after more rides."
        ) {
            WebDashboardContent(context, includeNames, working, outFile, problem)
        }
    }
}

/**
 * Decimal units, 1000 not 1024. Below 1,000,000 bytes the size is given in KB and raised to at
 * least 1000 bytes, so 250 bytes shows "1 KB" and 45,600 shows "46 KB". At 2,345,678 bytes it
 * shows "2.3 MB". The format uses the default locale, so the decimal mark can be a comma.
 */
private fun fmtBytes(n: Int): String =
    if (n < 1_000_000) "%.0f KB".format(max(n, 1000) / 1000.0)
    else "%.1f MB".format(n / 1_000_000.0)
