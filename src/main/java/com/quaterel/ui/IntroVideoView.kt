package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.R
import com.quaterel.core.Fx

// The guided tour: real screens with a finger showing what to tap. Tap skips ahead, hold pauses.

private fun tab(i: Int) = Offset(0.125f + i * 0.15f, 0.95f)

private val tourScenes = listOf(
    TourScene(TourArt.SWEEP, null, null, null, "WELCOME", "flag.checkered", Sys.orange, "Welcome to QuateRel",
        "A quick look around. Tap to skip ahead, hold to pause.", 4f),
    TourScene(TourArt.SPEED, R.drawable.tour_speed, tab(Nav.SPEED), "Speed", "RIDE", "speedometer", Sys.orange, "Your speed screen",
        "Speed, ride time and the boxes you choose, big enough to read on the bike."),
    TourScene(TourArt.LAPS, R.drawable.tour_laps, tab(Nav.LAPS), "Laps", "LAPS", "stopwatch", Sys.yellow, "Lap timing",
        "Set a start line and every lap is timed, with your best, last and the gap."),
    TourScene(TourArt.SWEEP, R.drawable.tour_ride, tab(Nav.LAPS), "Ride", "RIDE", "road.lanes", Sys.green, "Ride mode",
        "Ride mode logs a free ride: distance, climb, top speed and jumps."),
    TourScene(TourArt.MAP, R.drawable.tour_map, tab(Nav.MAP), "Map", "MAP", "map.fill", Sys.cyan, "The map",
        "Your route so far, your riders and hazard pins on a live map."),
    TourScene(TourArt.HISTORY, R.drawable.tour_history, tab(Nav.HISTORY), "History", "HISTORY", "clock.arrow.circlepath", Sys.blue, "Every ride saved",
        "Open a ride for its laps, corners and the g-force trace."),
    TourScene(TourArt.GROUP, R.drawable.tour_group, tab(Nav.SOCIAL), "Social", "GROUP", "person.3.fill", Sys.pink, "Ride together",
        "Join a rider group to see your mates live, and chat with friends."),
    TourScene(TourArt.SAFETY, R.drawable.tour_crash, tab(Nav.SETTINGS), "Settings", "SAFETY", "exclamationmark.shield.fill", Sys.red, "Crash detection",
        "After a hard hit and no movement, your contacts get a text with where you are."),
    TourScene(TourArt.CUSTOM, R.drawable.tour_settings, tab(Nav.SETTINGS), "Settings", "SETTINGS", "gearshape.fill", Sys.purple, "Make it yours",
        "Looks, units, voice and battery saving are all in Settings."),
    TourScene(TourArt.READY, null, null, null, "READY", "checkmark.seal.fill", Sys.green, "You're set",
        "Replay this tour any time in Settings > Tutorial.", 4f),
)

/** The guided tour (Settings > Tutorial and the end of first-run setup); [onFinished] closes it. */
@Composable
fun IntroVideoView(onFinished: () -> Unit) {
    val scenes = tourScenes
    var idx by remember { mutableIntStateOf(0) }
    var progress by remember { mutableFloatStateOf(0f) }
    var narrate by remember { mutableStateOf(TourPrefs.narration) }
    val paused = remember { mutableStateOf(false) }
    val scene = scenes[idx]
    val finish = { Fx.stopSpeech(); onFinished() }
    val next = { if (idx < scenes.size - 1) idx++ else finish() }

    // A press shorter than 300 ms is a tap: skip ahead. A longer one only paused.
    LaunchedEffect(Unit) {
        var downAt = 0L
        snapshotFlow { paused.value }.collect { down ->
            val now = System.currentTimeMillis()
            if (down) downAt = now else if (now - downAt < 300) next()
        }
    }
    LaunchedEffect(idx) {
        progress = 0f
        if (idx == 0) TourSound.countdown()
        if (idx == scenes.size - 1) TourSound.go()
        if (TourPrefs.narration) { Fx.stopSpeech(); Fx.say(scene.title + ". " + scene.line) }
        var last = withFrameNanos { it }
        while (progress < 1f) withFrameNanos { now ->
            if (!paused.value) progress = (progress + (now - last) / 1e9f / scene.seconds).coerceAtMost(1f)
            last = now
        }
        if (idx < scenes.size - 1) idx++
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AppBackdrop()
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                scenes.indices.forEach { i ->
                    val f = if (i < idx) 1f else if (i == idx) progress else 0f
                    Box(Modifier.weight(1f).height(3.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.2f))) {
                        Box(Modifier.fillMaxWidth(f).height(3.dp).background(scene.color))
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                CapText(scene.chapter, 12f, FontWeight.ExtraBold, scene.color, tracking = 1.4f)
                Spacer(Modifier.weight(1f))
                Row(Modifier.clip(CircleShape).clickable {
                    narrate = !narrate; TourPrefs.narration = narrate
                    if (narrate) Fx.say(scene.title + ". " + scene.line) else Fx.stopSpeech()
                }.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Ico("speaker.wave.2.fill", 18.dp, if (narrate) Pal.accent else Pal.faint)
                    BodyText("Voice", 15f, FontWeight.Bold, if (narrate) Pal.accent else Pal.faint, maxLines = 1)
                }
                BodyText("Skip", 15f, FontWeight.Bold, Pal.dim, Modifier.clip(CircleShape).clickable { finish() }.padding(8.dp))
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().introVideoPressFirst(paused), contentAlignment = Alignment.Center) {
                if (scene.shot != null) ScreenWindowContent(0.46f, scene, progress)
                else Box(Modifier.size(180.dp), contentAlignment = Alignment.Center) {
                    val sweep = if (scene.art == TourArt.READY) 1f else progress
                    Canvas(Modifier.fillMaxSize()) {
                        drawCircle(scene.color.copy(alpha = 0.15f), style = Stroke(10.dp.toPx()))
                        drawArc(scene.color, -90f, 360f * sweep, false, style = Stroke(10.dp.toPx(), cap = StrokeCap.Round))
                    }
                    Ico(scene.icon, 64.dp, scene.color)
                }
            }
            Column(Modifier.fillMaxWidth().introVideoPressSecond(paused), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconTile(scene.icon, scene.color, 36.dp)
                    BodyText(scene.title, 22f, FontWeight.ExtraBold, maxLines = 1)
                }
                BodyText(scene.line, 16f, FontWeight.Medium, Pal.dim)
            }
            if (idx == scenes.size - 1) BigButton("Let's ride", icon = "flag.checkered") { finish() }
        }
    }
}
