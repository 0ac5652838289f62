/*
 * Compose screens for the testing tools: a password gate, the screen that sets or removes that
 * password, a map editor for a test lap, a list of recorded rides to replay, and a crash replay
 * viewer. TestLockGate wraps the lock screen, the ride list and the crash list; it shows the
 * wrapped content only while TestLock.isOpen, and otherwise shows a password form. Several screens
 * read AppCore.rev only so that they recompose when the shared core changes. DrawLapScreen keeps
 * its own path state and writes every edit back to AppCore.tracker.test.path.
 * CrashReplayDetailScreen shares one selected time between two chart views.
 */
package com.quaterel.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.quaterel.app.AppCore
import com.quaterel.core.CrashReplayStore
import com.quaterel.core.RideRecorder
import com.quaterel.core.fmtDuration
import com.quaterel.core.TestLock
import com.quaterel.core.Units
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay

/**
 * Testing tools: the password lock and the screens behind it (test mode, recorded rides,
 * crash replays), plus drawing your own lap.
 */

@Composable
fun TestLockGate(title: String, content: @Composable () -> Unit) {
    // The bare read of AppCore.rev is kept for its side effect: this gate recomposes when rev
    // changes, so a lock or unlock elsewhere, such as TestLock.lock() (it calls Bus.changed()), is
    // picked up here.
    AppCore.rev
    // Returning right after content means the password state below is created only while the gate
    // is locked.
    if (TestLock.isOpen) { content(); return }
    var pw by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    SettingsPage(title) {
        Column(Modifier.fillMaxWidth().padding(top = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Ico("lock.fill", 44.dp, color = Pal.accent)
            BodyText("Locked", size = 28f, weight = FontWeight.ExtraBold)
            BodyText("Enter the password to open $title.", size = 15f, weight = FontWeight.Medium,
                color = Pal.dim, align = TextAlign.Center)
            TextInput("Password", pw, { pw = it }, secure = true)
            if (err.isNotEmpty()) BodyText(err, size = 13f, weight = FontWeight.SemiBold, color = Pal.bad)
            // The button stays disabled while pw is empty, so pw is non-empty on every click.
            // Clearing it changes state, which makes the gate recompose and read TestLock.isOpen
            // again.
            BigButton("Unlock", color = Pal.accent, enabled = pw.isNotEmpty(), onClick = {
                if (TestLock.check(pw)) { pw = ""; err = "" } else {
                    // lockedOut is read after the failed check, so the try that trips the limit
                    // already shows the lockout text.
                    err = if (TestLock.lockedOut) "Too many wrong tries. Wait 30 seconds." else "Wrong password."
                    pw = ""
                }
            })
            Text("Forgot it? Settings > Reset app erases everything, including this lock.",
                color = Pal.dim, fontSize = 11.sp, textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun TestLockScreen() = TestLockGate("Testing lock") {
    // These are kept as MutableState objects, not delegated vars, because LockSettingsPage
    // receives the holders themselves.
    val newPassword = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val confirmRemove = remember { mutableStateOf(false) }
    // The length rule is checked before the match rule, so a short password reports length
    // even if the two fields differ.
    val hint = when {
        newPassword.value.isNotEmpty() && newPassword.value.length < 4 -> "Use at least 4 characters."
        again.value.isNotEmpty() && newPassword.value != again.value -> "Those don't match."
        else -> ""
    }
    SettingsPage("Testing lock", trailing = {
        MiniRound("lock.open.fill", Pal.accent, true, 34, "Lock") { TestLock.lock() }
    }) {
        // LockSettingsPage returns a function, which is then run in this page's scope. The second
        // argument is true only when the password is at least 4 characters long and matches the
        // second field. For example, "abcd"/"abcd" gives true, and "abc"/"abc" gives false.
        LockSettingsPage(TestLock.hasPassword, newPassword.value.length >= 4 && newPassword.value == again.value, hint, newPassword, message, again, confirmRemove)(this)
    }
    // The confirm lambda calls TestLock.removePassword; the dismiss lambda clears confirmRemove to
    // close the dialog.
    if (confirmRemove.value) ConfirmDialog("Turn off the testing lock?", "The testing tools then open without a password.",
        "Turn off", true, { TestLock.removePassword() }, { confirmRemove.value = false })
}

// MARK: - Draw your own lap

@Composable
fun DrawLapScreen() {
    // This bare read makes the screen recompose on AppCore.rev changes.
    AppCore.rev
    val test = AppCore.tracker.test
    val map = remember { mutableStateOf<MapView?>(null) }
    // The path is seeded once from test.path. After that, every edit writes both this state and
    // test.path, so the two stay equal.
    val path = remember { mutableStateOf(test.path) }
    // The view is captured in map by the factory, so it can be paused and detached when the screen
    // leaves composition.
    DisposableEffect(Unit) { onDispose { map.value?.onPause(); map.value?.onDetach() } }

    Box(Modifier.fillMaxSize()) {
        AndroidView(factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(MapTiles.satellite)
                setMultiTouchControls(true)
                setTilesScaledToDpi(true)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                controller.setZoom(16.5)
                val f = test.path.firstOrNull()
                val group = AppCore.group
                // Each coordinate falls back on its own: first the first path point, then the
                // group's own position, then the fixed numbers.
                controller.setCenter(GeoPoint(f?.first ?: group.myLat ?: 37.33, f?.second ?: group.myLon ?: -122.03))
                map.value = this
            }
        }, modifier = Modifier.fillMaxSize(), update = { mv ->
            mv.onResume(); mv.overlays.clear()
            // Each tap on the map adds a point to the loop.
            mv.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                    // Adding a point builds a new list. The update block reads path.value, so the
                    // new list makes the overlays redraw.
                    path.value = path.value + (p.latitude to p.longitude)
                    test.path = path.value
                    return true
                }

                // Long presses are not consumed.
                override fun longPressHelper(p: GeoPoint): Boolean = false
            }))
            val d = mv.context.resources.displayMetrics.density
            val pts = path.value
            if (pts.size >= 2) {
                // The overlays are rebuilt from scratch on every update, since the update block
                // clears them first.
                val gp = pts.map { GeoPoint(it.first, it.second) }
                // With 3 or more points, the first point is added again to close the loop. For
                // example, A,B,C is drawn as A,B,C,A. Two points draw a single open segment.
                val line = if (path.value.size >= 3) gp + gp[0] else gp
                // The line width is in pixels, scaled by density. At a density of 2.75 it is 11
                // px. The dots after it mark each point, with the first one green.
                mv.overlays.add(polyline(line, Pal.accent.toArgb(), 4f * d))
            }
            pts.forEachIndexed { i, p ->
                mv.overlays.add(DotOverlay(p.first, p.second,
                    if (i == 0) 0xFF30D158.toInt() else 0xFFFFFFFF.toInt(), null, radiusDp = 7f))
            }
            mv.invalidate()
        })

        // This column sits over the map and holds the buttons at the top and the info box at the
        // bottom.
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 12.dp).padding(top = 6.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SmallButton("Back", color = Pal.card2, fg = Pal.text) { Nav.pop() }
                Box(Modifier.weight(1f))
                SmallButton("Undo", color = Pal.card2, fg = Pal.text) {
                    // Undo drops the last point and does nothing on an empty path.
                    if (path.value.isNotEmpty()) { path.value = path.value.dropLast(1); test.path = path.value }
                }
                SmallButton("Clear", color = Pal.bad, fg = Color.White) {
                    path.value = emptyList(); test.path = emptyList()
                }
            }
            // This weighted box pushes the info box to the bottom of the screen.
            Box(Modifier.weight(1f))
            val n = path.value.size
            Box(Modifier.fillMaxWidth().padding(bottom = 18.dp)
                .background(Color(0xE6141A26), Look.shape(18f)).padding(12.dp),
                contentAlignment = Alignment.Center) {
                // Below 3 points the box shows instructions. Otherwise it shows the count and
                // test.pathLength, cut to whole metres by toInt.
                BodyText(
                    if (n < 3) "Tap the map to drop points around your track (3 or more)"
                    else "$n points  ·  ${test.pathLength.toInt()} m loop  ·  green = start",
                    size = 13f, weight = FontWeight.Bold, color = Pal.text, align = TextAlign.Center)
            }
        }
    }
}

// MARK: - Recorded rides

@Composable
fun RecordedRidesScreen() = TestLockGate("Recorded rides") {
    SettingsPage("Recorded rides") {
        // Read for recomposition: replay progress and its end arrive through Bus.changed.
        AppCore.rev
        val t = AppCore.tracker.test
        // The list is loaded once. Deleting filters this copy instead of reading the index again.
        val list = remember { mutableStateOf(RideRecorder.infos()) }
        BodyText("Your last 10 rides' GPS, kept on the phone. Play one back through the tracker in test mode.", size = 13f, weight = FontWeight.Normal, color = Pal.dim)
        // Replay controls show only while the tracker reports a replay in progress.
        if (t.replaying) SCard("Replaying") { ReplayControls(t) }
        if (list.value.isEmpty()) BodyText("No recorded rides yet.", size = 13f, weight = FontWeight.Normal, color = Pal.dim)
        list.value.forEach { r ->
            Panel {
                BodyText(fmtDateTime(r.startMs), size = 14f, weight = FontWeight.Bold)
                BodyText(fmtDuration(r.seconds) + "  ·  ${r.fixCount} GPS readings", size = 12f, weight = FontWeight.Normal, color = Pal.dim)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SmallButton("Play", color = Pal.card2, fg = Pal.text) {
                        // The second argument is the playback rate: 1.0 here and 4.0 for "Play
                        // 4×".
                        t.startReplay(r.id, 1.0)
                    }
                    SmallButton("Play 4×", color = Pal.card2, fg = Pal.text) {
                        t.startReplay(r.id, 4.0)
                    }
                    SmallButton("Delete", Pal.bad, Color.White) {
                        // The ride is deleted through RideRecorder, and then the same id is
                        // filtered out of the local list so the panel disappears.
                        RideRecorder.delete(r.id); list.value = list.value.filter { it.id != r.id }
                    }
                }
            }
        }
    }
}

// MARK: - Crash replays

@Composable
fun CrashReplayListScreen() = TestLockGate("Crash replays") { TestToolsLambda10() }

@Composable
fun CrashReplayDetailScreen(id: String) {
    // The replay is looked up once per id. A new id reads CrashReplayStore.list() again.
    val replay = remember(id) { CrashReplayStore.list().firstOrNull { it.id == id } }
    // If no replay has this id, the screen shows a message page and stops there.
    if (replay == null) {
        SettingsPage("Crash replay", showBack = true) {
            BodyText("This replay is no longer on the phone.", size = 13f, weight = FontWeight.Normal, color = Pal.dim)
        }
        return
    }
    // The selected time is reset to null when id changes. Null means no moment is chosen.
    val selected = remember(id) { mutableStateOf<Double?>(null) }
    // The nearest sample is found by absolute time difference. For s = −1.23 with samples at −1.2
    // and −1.3, the differences are 0.03 and 0.07, so −1.2 wins. With no samples, near is null and
    // the hint note shows instead.
    val near = selected.value?.let { s -> replay.samples.minByOrNull { Math.abs(it.t - s) } }
    SettingsPage(fmtDateTime(replay.dateMs), showBack = true) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f).cardSurface().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Caption("PEAK")
                NumText(String.format("%.1f g", replay.peakG), 24f, FontWeight.ExtraBold, color = Pal.bad)
            }
            Column(Modifier.weight(1f).cardSurface().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Caption("SPEED BEFORE")
                NumText(Units.speed(replay.hitKmh), 24f, FontWeight.ExtraBold, color = Pal.text)
            }
        }

        if (near != null) {
            // The + flag always prints a sign, so −1.2 shows as "-1.2 s" and 0.5 as "+0.5 s".
            NumText(String.format("%+.1f s  ·  %.1f g  ·  ", near.t, near.g) + Units.speed(near.kmh),
                17f, FontWeight.Bold, color = Pal.accent)
        } else Note("Drag across a graph to read a moment")

        Column(Modifier.fillMaxWidth().cardSurface().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Caption("G-FORCE")
            // The factory runs only once per view and captures replay.samples, so key(id) forces a
            // new chart when the id changes.
            key(id) {
                // Each chart writes the chosen time into selected. The update block pushes that
                // value into the chart and redraws it, so dragging one chart moves the mark on
                // both.
                AndroidView(factory = { ctx -> ReplayChartView(ctx, replay.samples, false) { selected.value = it } },
                    modifier = Modifier.fillMaxWidth().height(170.dp), update = { cv -> cv.selected = selected.value; cv.invalidate() })
            }
        }
        Column(Modifier.fillMaxWidth().cardSurface().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Caption("SPEED (" + Units.speedUnit().uppercase() + ")")
            key(id) {
                // This chart draws the same samples with the flag set to true, and shares the same
                // selected state as the g-force chart.
                AndroidView(factory = { ctx -> ReplayChartView(ctx, replay.samples, true) { selected.value = it } },
                    modifier = Modifier.fillMaxWidth().height(150.dp), update = { cv -> cv.selected = selected.value; cv.invalidate() })
            }
        }

        Note("The white dashed line is the moment of the hit. Drag a finger across a graph to read the numbers. Speed comes from GPS once a second, so it looks stepped.")
    }
}
