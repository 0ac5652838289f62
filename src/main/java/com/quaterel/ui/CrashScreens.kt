/*
 * Compose screens and parts for crash detection: settings, test tools, event log, setup help,
 * photos and the full-screen alert overlay. Each screen reads its live state from
 * AppCore.tracker.crash and its settings from CrashCfg, Cfg and VoiceCfg. Control changes are
 * written straight back into those objects or into calls on the crash object. Most screens read
 * AppCore.rev first so that a change to it redraws them. HelmetLink looks through the bonded
 * Bluetooth devices for the readiness card. photoBitmap decodes stored crash photos at reduced
 * size for the grid and for the full view.
 */
package com.quaterel.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.AppCore
import com.quaterel.app.Export
import com.quaterel.core.Cfg
import com.quaterel.core.CrashCfg
import com.quaterel.core.VoiceCfg
import com.quaterel.core.fmtNum
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** One step of the crash flow picture: icon, what happens and the number that sets it. */
@Composable
fun FlowStep(icon: String, title: String, value: String, tint: Color, modifier: Modifier) {
    // The step is a centred column: the icon tile, then a one-line title, then the setting's value
    // in the same tint as the icon.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        IconTile(icon, tint, 36.dp)
        BodyText(title, 11f, FontWeight.SemiBold, maxLines = 1, align = TextAlign.Center)
        NumText(value, 12f, FontWeight.Bold, tint, align = TextAlign.Center)
    }
}

/**
 * With 13 dp of top padding, the 10 dp chevron's centre sits at 18 dp. That is the middle of the
 * 36 dp icon tile in FlowStep, so the arrow lines up with the icons between steps.
 */
@Composable
fun FlowArrow() = Ico("chevron.right", 10.dp, Pal.faint, Modifier.padding(top = 13.dp))

/** The readiness checks, one status line each; refreshed when first shown. */
@Composable
fun ChecklistRows() {
    // The checklist lives on the tracker's crash object, and this view only reads it.
    val crash = AppCore.tracker.crash
    val ctx = LocalContext.current
    // LaunchedEffect keyed on Unit runs once when the rows enter composition. The checks are
    // therefore refreshed when the rows first appear, not on every recomposition.
    LaunchedEffect(Unit) { crash.refreshChecklist() }
    // A divider goes before every row except the first, so there is none above the list.
    crash.checklist.forEachIndexed { i, c ->
        if (i > 0) SDivider()
        Box(Modifier.padding(horizontal = 16.dp, vertical = 11.dp)) {
            // Detail text is passed only for a failing check whose detail is not empty. Passing
            // checks pass null and show just "OK".
            StatusRow(c.title, c.ok, if (c.ok) "OK" else "Not yet", c.detail.takeIf { !c.ok && it.isNotEmpty() }, ctx)
        }
    }
}

/** Live g against the hit line, with the peak since the meter was reset. */
@Composable
fun GMeter(g: Double, peak: Double, line: Double) {
    // Sets the right end of the bar to the largest of 1.2 × the hit line, the peak and 1 g. With a
    // line of 8 g and a peak of 3 g, top is 9.6 g and the line marker sits at about 83% of the
    // width. A peak of 11 g stretches the scale to 11 g.
    val top = maxOf(line * 1.2, peak, 1.0)
    // The colour is red at or above the line and orange from 80% of it. For an 8 g line, 6.4 g up
    // to just under 8 g is orange and anything lower is the good colour.
    val tint = if (g >= line) Sys.red else if (g >= line * 0.8) Sys.orange else Pal.good
    val track = Pal.card2; val peakTint = Sys.orange; val lineTint = Pal.text
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            NumText("%.2f g".format(g), 27f, FontWeight.Bold, tint)
            Spacer(Modifier.weight(1f))
            BodyText("peak %.1f g".format(peak), 13f, FontWeight.SemiBold, if (peak >= line) Sys.red else Pal.dim)
        }
        Canvas(Modifier.fillMaxWidth().height(12.dp)) {
            // Converts a g value to a pixel position, clamped to the bar. Live g is not part of
            // top, so a reading above top stops at the right edge.
            fun x(v: Double) = size.width * (v / top).toFloat().coerceIn(0f, 1f)
            // Drawing order: the track, the live fill, the peak marker, then the line marker last.
            // This keeps the line visible when the peak sits on it.
            drawRect(track)
            drawRect(tint, size = Size(x(g), size.height))
            drawLine(peakTint, Offset(x(peak), 0f), Offset(x(peak), size.height), 2.dp.toPx())
            drawLine(lineTint, Offset(x(line), 0f), Offset(x(line), size.height), 2.dp.toPx())
        }
        BodyText("White line: hit strength ${fmtNum(line)} g. Orange: peak.", 11f, color = Pal.faint)
    }
}

/** The paired Bluetooth helmet headset, as the readiness card sees it. */
object HelmetLink {
    /**
     * Every property here is a getter, worked out again on each read from AppCore.app. Nothing
     * about the adapter or the headset is cached.
     */
    private val ctx: Context get() = AppCore.app
    /**
     * The BLUETOOTH_CONNECT runtime permission exists from API 31. Below that, permissionGranted
     * is false, so no headset is ever reported.
     */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= 31
    private val adapter: BluetoothAdapter? get() = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    /**
     * Reading isEnabled can throw SecurityException when access is refused, and that case counts
     * as Bluetooth off.
     */
    val bluetoothOn: Boolean get() = try { adapter?.isEnabled == true } catch (_: SecurityException) { false }
    val permissionGranted: Boolean
        get() = supported && ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    private val headset: BluetoothDevice?
        get() = if (!permissionGranted) null else try {
            // The first bonded device whose major class is audio/video counts as the headset. Any
            // such device matches, whatever its name. A SecurityException gives null.
            adapter?.bondedDevices?.firstOrNull { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO }
        } catch (_: SecurityException) { null }
    val paired: Boolean get() = headset != null
    /**
     * Shows the device name with " paired" after it, using "Headset" when the device reports no
     * name.
     */
    val statusPhrase: String get() = headset?.let { "${it.name ?: "Headset"} paired" } ?: "No helmet paired"
}

@Composable
fun CrashSettingsScreen() {
    // Reading rev subscribes this screen to app-wide changes, because the crash state lives
    // outside Compose.
    AppCore.rev
    val crash = AppCore.tracker.crash
    val ctx = LocalContext.current
    // Kept as a State object rather than a delegated var, because the same state is handed to
    // CrashSettingsFineTuningRow.
    val showTuning = remember { mutableStateOf(false) }
    var editTopic by remember { mutableStateOf(false) }
    // The checklist is refreshed once on entry. The hero card's "Not ready" text is built from it.
    LaunchedEffect(Unit) { crash.refreshChecklist() }
    val missing = crash.checklist.filter { !it.ok }
    SettingsPage("Crash detection") {
        // The whole hero card is a link to the setup help page. The switch inside it still sets
        // crash.enabled.
        Box(Modifier.clickable { Nav.push(Dest.Page("crashhelp")) }) {
            // Priority order: off shows gray with the off title, paused shows orange, and
            // otherwise the good colour with the tracker's own status text.
            StatusHeroCard("exclamationmark.shield.fill", if (!crash.enabled) Sys.gray else if (crash.pausedUntilRide) Sys.orange else Pal.good,
                if (!crash.enabled) "Crash detection is off" else if (crash.pausedUntilRide) "Paused until you ride off" else crash.statusText,
                if (missing.isEmpty()) "Everything is ready" else "Not ready: ${missing.joinToString { it.title.lowercase() }}. Tap to fix.",
                crash.enabled) { crash.enabled = it }
        }
        // The pause card appears only while detection is on. Its one button resumes when paused
        // and pauses otherwise.
        if (crash.enabled) SCard {
            SettingButton(if (crash.pausedUntilRide) "Switch back on now" else "Pause until I ride off", "For loading the bike or working on it",
                "pause.circle.fill", Sys.orange) { if (crash.pausedUntilRide) crash.resumeNow() else crash.pauseUntilRide() }
        }
        SCard("What happens in a crash", content = crashFlowCard)
        SCard("Phone position", "Where the phone rides sets how hard a hit has to be.") {
            // Tile keys are "0", "1" and "2". The current profile is matched as a string, and the
            // chosen key is parsed back to an Int for crash.setProfile.
            SettingTiles(listOf(Triple("0", "Bike mount", "motorcycle"), Triple("1", "Jersey pocket", "iphone"), Triple("2", "Backpack", "figure.hiking")),
                CrashCfg.profile.toString()) { crash.setProfile(it.toInt()) }
            SDivider()
            // Tapping the row flips showTuning, which shows or hides the three sliders below.
            SRow(Modifier.clickable { showTuning.value = !showTuning.value }) { with(CrashSettingsFineTuningRow(showTuning)) { invoke() } }
            if (showTuning.value) {
                SDivider()
                // Slider ranges and steps: hit strength 4–14 g in 0.5 g steps, stillness 3–30 s in
                // 1 s steps, and siren time 10–60 s in 5 s steps. Each value is written straight
                // into CrashCfg.
                SettingSlider("Hit strength", "bolt.fill", Sys.orange, CrashCfg.thresholdG, 4.0..14.0, 0.5, "${fmtNum(CrashCfg.thresholdG)} g",
                    "A hit this hard or harder starts the check.") { CrashCfg.thresholdG = it }
                SDivider()
                SettingSlider("Stillness", "figure.fall", Sys.yellow, CrashCfg.stillnessSeconds, 3.0..30.0, 1.0, "${CrashCfg.stillnessSeconds.toInt()} s",
                    "How long the phone lies still after the hit before the siren.") { CrashCfg.stillnessSeconds = it }
                SDivider()
                SettingSlider("Siren time", "speaker.wave.3.fill", Sys.red, CrashCfg.countdownSeconds, 10.0..60.0, 5.0, "${CrashCfg.countdownSeconds.toInt()} s",
                    "The countdown before the text goes out.") { CrashCfg.countdownSeconds = it }
            }
        }
        SCard("The alert", "Separate numbers with commas. They get your speed, how hard the hit was, your battery and a map link.") {
            SettingField("Contacts", "phone.fill", Sys.green, "Phone numbers", Cfg.crashContacts) { Cfg.crashContacts = it }
            SDivider()
            SettingField("Your name", "person.fill", Sys.blue, "Rider", Cfg.riderName) { Cfg.riderName = it }
            SDivider()
            // An empty backup topic shows as "Off".
            SRow(Modifier.clickable { editTopic = true }) { crashBackupLabel(); BodyText(CrashCfg.topic.ifEmpty { "Off" }, 15f, color = Pal.dim, maxLines = 1) }
            SDivider()
            SettingToggle("Siren", "Loud, even on silent", "speaker.wave.3.fill", Sys.red, CrashCfg.sirenOn) { CrashCfg.sirenOn = it }
            SDivider()
            SettingToggle("Cancel by voice", "Say \"I'm OK\"", "mic.fill", Sys.purple, VoiceCfg.crashVoice) {
                // Switching voice cancel on also asks for the microphone through the main
                // activity. If no main activity is found, the setting is stored without asking.
                VoiceCfg.crashVoice = it; if (it) ctx.findMainActivity()?.askMic()
            }
            SDivider()
            SettingField("Trigger word", "mic.fill", Sys.red, "Starts the alert", VoiceCfg.safeWordTrigger) { VoiceCfg.safeWordTrigger = it }
            SDivider()
            SettingToggle("\"I'm OK\" follow-up", "If you cancel after the text went out", "checkmark.circle.fill", Pal.good, CrashCfg.okReplyOn) { CrashCfg.okReplyOn = it }
        }
        SCard("Check-ins", "A quiet \"are you OK?\" when something looks wrong without a hit.") { CrashCheckSettings() }
        SCard("Falls and photos") { CrashFallAndPhotoSettings() }
        SCard(content = crashEmergencyRow)
        SCard("Tools") { CrashToolsNavRows() }
    }
    // The topic is trimmed before it is stored, so a blank entry turns the backup alert off.
    if (editTopic) InputDialog("Backup alert", CrashCfg.topic, "Subscribe to this ntfy.sh topic on another phone. Leave it empty for none.",
        "topic", onConfirm = { CrashCfg.topic = it.trim() }, onDismiss = { editTopic = false })
}

@Composable
fun CrashTestToolsScreen() = TestLockGate("Test tools") {
    AppCore.rev
    val tr = AppCore.tracker
    val crash = tr.crash
    val ctx = LocalContext.current
    // CrashTestToolsContent raises this flag. The dialog below is drawn over the page and clears
    // the flag on dismiss.
    val confirmReal = remember { mutableStateOf(false) }
    SettingsPage("Test tools") {
        CrashTestToolsContent(crash, tr, ctx, confirmReal)
        SCard("Sensor") { with(CrashTestToolsMonitorColumn(tr, crash)) { invoke() } }
        SCard("Readiness checklist") { with(CrashTestToolsChecklistColumn(crash, ctx)) { invoke() } }
        SCard("One scenario at a time") { with(CrashTestToolsScenarioColumn(crash)) { invoke() } }
    }
    if (confirmReal.value) ConfirmDialog("Run the whole alert for real?",
        "The siren starts and your contacts get the real crash text unless you tap I'M OK.", "Start", true,
        onConfirm = { crash.skipToAlert(false) }, onDismiss = { confirmReal.value = false })
}

@Composable
fun CrashEventLogScreen() {
    AppCore.rev
    val crash = AppCore.tracker.crash
    // The formatter is remembered, so it is built once per screen rather than on each
    // recomposition. It gives 24-hour times in the default locale.
    val fmt = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    SettingsPage("Event log") {
        SCard(footer = "Newest first. The last 40 decisions are kept until the app closes.") {
            with(CrashEventLogContent(crash, fmt)) { invoke() }
        }
        // The clear button is offered only while the log has entries.
        if (crash.log.isNotEmpty()) SCard { SettingButton("Clear the log", null, "trash.fill", Pal.bad, true) { crash.clearLog() } }
    }
}

@Composable
fun CrashHelpScreen() {
    AppCore.rev
    val crash = AppCore.tracker.crash
    val ctx = LocalContext.current
    SettingsPage("Setup help") {
        StatusHeroCard("questionmark.circle.fill", Sys.indigo, "Seven steps to a working alert",
            "Work down the list until every line is green, then try it out.")
        SCard("Steps", "Tap an orange hint to open the phone's settings for QuateRel.") { with(CrashHelpChecklistContent(crash)) { invoke() } }
        SCard("Try it") { with(CrashHelpActionsContent(crash, ctx)) { invoke() } }
    }
}

/**
 * Decodes in two passes. The first reads only the image bounds, and the second decodes at a
 * power-of-two sample size. Any exception, or a failed decode, gives null.
 */
private fun photoBitmap(f: File, px: Int): ImageBitmap? = try {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.path, o)
    var s = 1
    // Doubles s while the longer side divided by 2s is still at least px, so the decoded longer
    // side stays at or above px. For 4000 px and px 300: 4000/2, /4 and /8 all pass, but 4000/16 =
    // 250 fails, so s = 8 and the decode is about 500 px.
    while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= px) s *= 2
    BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })?.asImageBitmap()
} catch (_: Exception) { null }

/** The app-private crash photos: take one, tap one to share, save or delete it. */
@Composable
fun CrashPhotosScreen() {
    val ctx = LocalContext.current
    // Bumping ver makes the remembered list below read the photo store again, after a photo is
    // taken or deleted.
    var ver by remember { mutableIntStateOf(0) }
    var open by remember { mutableStateOf<File?>(null) }
    val photos = remember(ver) { CrashPhotoStore.list() }
    SettingsPage("Crash photos") {
        SCard(footer = "Kept inside the app, not in your gallery.") {
            // The photo callback bumps ver so the new picture appears in the grid.
            SettingButton("Take a photo", null, "camera.fill", Sys.blue) { ctx.findMainActivity()?.takePhoto(CrashPhotoStore.newFile()) { ver++ } }
        }
        if (photos.isEmpty()) SCard { SEmptyRow("photo.on.rectangle", "No crash photos yet.") }
        // Lays photos out three to a row. Seven photos make rows of 3, 3 and 1.
        photos.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { f ->
                    val img = remember(f) { photoBitmap(f, 300) }
                    Box(Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(Pal.card2).clickable { open = f }) {
                        if (img != null) Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                }
                // Pads a short row with weighted spacers so its tiles keep the same width as full
                // rows. The 1-photo row above gets 2 spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    open?.let { f ->
        val img = remember(f) { photoBitmap(f, 1200) }
        AlertDialog(
            onDismissRequest = { open = null },
            text = { if (img != null) Image(img, null, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit) },
            confirmButton = { TextButton({ Export.shareExisting(ctx, f, "image/jpeg") }) { BodyText("Save or share", 15f, FontWeight.Bold, Pal.accent) } },
            dismissButton = { TextButton({ f.delete(); open = null; ver++ }) { BodyText("Delete", 15f, color = Pal.bad) } },
            containerColor = Pal.solid,
        )
    }
}

/**
 * The rider's own crash screen, over everything: the quiet check-in in amber or the countdown in red,
 * a ring that drains with the time left and a huge I'M OK. Tapping anywhere cancels until the text has gone.
 * With neither showing, it offers the photo after a cancelled real alert.
 */
@Composable
fun CrashAlertOverlay(rev: Int) {
    // Read here: Compose skips a call whose only changed parameter is unused.
    AppCore.rev
    val crash = AppCore.tracker.crash
    val ctx = LocalContext.current
    // With neither the countdown nor the check-in showing, only the photo offer can appear.
    // Dismissing it clears photoPromptPending and notifies the app. The composable then returns
    // without drawing the overlay.
    if (!crash.alertActive && !crash.promptActive) {
        if (crash.photoPromptPending) ConfirmDialog("Take a photo?", "A picture of the bike and the spot can help with insurance. It stays in this app.",
            "Take photo", onConfirm = { ctx.findMainActivity()?.takePhoto(CrashPhotoStore.newFile()) {} },
            onDismiss = { crash.photoPromptPending = false; AppCore.notifyChanged() })
        return
    }
    val alert = crash.alertActive
    // The alert counts as sent once its countdown reaches zero or below. From then on the ring,
    // the send button and tap-to-cancel on the background go away.
    val sent = alert && crash.secondsLeft <= 0
    val fill = if (alert) Sys.red else Sys.orange
    val pulse = rememberPulse()
    // Seconds left come from the alert countdown or from the prompt, depending on which one is
    // showing.
    val left = if (alert) crash.secondsLeft else crash.promptSecondsLeft
    // The full time is the siren countdown, the check-in time or the pre-alarm time, whichever
    // matches the current state. It is clamped to at least 1 so the ring fraction never divides by
    // zero.
    val total = (if (alert) CrashCfg.countdownSeconds else if (crash.promptIsCheckIn) CrashCfg.checkInSeconds else CrashCfg.preAlarmSeconds).coerceAtLeast(1.0)
    // A black layer sits under the tinted one, so the partly transparent colour never lets the app
    // show through. Alpha is 0.7 + 0.3 × pulse, so pulse 0 gives 0.7 and pulse 1 gives full
    // colour.
    Box(Modifier.fillMaxSize().background(Color.Black).background(fill.copy(alpha = if (sent) 1f else 0.7f + 0.3f * pulse))
        .clickable { if (!sent) crash.cancel() }) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(20.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
            // The first matching case wins: sent, then test alert, then real alert, then the
            // check-in question.
            Text(when { sent -> "ALERT SENT"; alert && crash.alertIsTest -> "TEST ALERT"; alert -> "CRASH DETECTED"; else -> "ARE YOU OK?" },
                fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, color = Color.White, textAlign = TextAlign.Center)
            val line = when {
                sent -> crash.resultText
                alert -> if (crash.alertIsDry) "Test run: nothing will be sent." else "Your contacts get a text when the time runs out."
                else -> crash.promptReason
            }
            // An empty reason or result line is left out rather than shown as a blank gap.
            if (line.isNotEmpty()) Text(line, fontSize = 16.sp, color = Color.White, textAlign = TextAlign.Center)
            if (!sent) Box(Modifier.size(200.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val w = 14.dp.toPx()
                    val at = Offset(w / 2, w / 2); val ring = Size(size.width - w, size.height - w)
                    drawArc(Color.White.copy(alpha = 0.25f), 0f, 360f, false, at, ring, style = Stroke(w))
                    // The bright arc starts at 12 o'clock (−90°) and sweeps clockwise in
                    // proportion to the time left. With 15 s left of 30 it covers 180°, and the
                    // fraction is clamped to 0–1.
                    drawArc(Color.White, -90f, 360f * (left / total).toFloat().coerceIn(0f, 1f), false, at, ring, style = Stroke(w, cap = StrokeCap.Round))
                }
                Text("$left", fontSize = 72.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            }
            crash.helpers.forEach { Text(it, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White, textAlign = TextAlign.Center) }
            // Unlike the background, the I'M OK tile calls cancel even after the alert is sent.
            Box(Modifier.fillMaxWidth().heightIn(min = 120.dp).clip(RoundedCornerShape(28.dp)).background(Color.White).clickable { crash.cancel() },
                contentAlignment = Alignment.Center) { Text("I'M OK", fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, color = fill) }
            // Sending early is offered only during a countdown that has not finished.
            if (alert && !sent) BigButton("SEND ALERT NOW", Color.Black.copy(alpha = 0.35f), textColor = Color.White) { crash.sendNow() }
            // Emergency info shows for test and real alerts alike, including after sending.
            if (alert) EmergencyInfoBlock()
        }
    }
}
