package com.quaterel.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.MotoRace
import com.quaterel.core.Units
import com.quaterel.core.fmtLap
import com.quaterel.core.fmtNum

@Composable
internal fun RidingSettingsScreen() {
    // The value is never used. If rev is snapshot state, this read makes the screen recompose when
    // it changes, which is how the plain Cfg values below get re-read.
    AppCore.rev
    val tr = AppCore.tracker
    // Null means no confirm dialog is showing. Otherwise it holds the mode the user asked to
    // switch to.
    var pendingRide by remember { mutableStateOf<Boolean?>(null) }
    val ride = Cfg.rideMode
    // Lap mode only reports whether a start line exists on the tracker. The line's position is not
    // used here.
    val hasLine = tr.lap.line != null
    SettingsPage("Laps and reminders") {
        StatusHeroCard(
            if (ride) "road.lanes" else "stopwatch.fill", Pal.accent,
            "Laps and reminders",
            if (ride) "Ride mode: your route, time and distance, no laps."
            else "Lap mode  ·  start line " + if (hasLine) "saved" else "not set yet"
        )
        SCard(
            "Mode",
            "Ride mode just records your ride: route, distance, time, top speed and climb. " +
                "No start line and no laps, and the Laps tab becomes a Ride tab. " +
                "You can also switch with the pill at the top of the Speed tab."
        ) {
            ModeCardContent(
                ride = ride,
                tr = tr,
                pendingRide = pendingRide
            )
        }
        // These cards depend on a start line and laps, so ride mode hides them.
        if (!ride) {
            SCard(
                "Lap timing",
                "Each track remembers its own start line, so you can just ride over it to start " +
                    "timing. A crossing sooner than the shortest lap after the last one doesn't " +
                    "count, which stops GPS wobble at the line making fake laps. Lower it for a tiny loop."
            ) {
                LapTimingContent(
                    hasLine = hasLine,
                    tr = tr
                )
            }
            SCard(
                "Cut corners",
                "After each lap, QuateRel compares your line with your other laps. A lap that is " +
                    "clearly shorter, or that missed a part of the track the others went through, " +
                    "gets a SHORT? mark. Flag it keeps the lap counting and asks what to do. " +
                    "Don't count it leaves it out of your best lap and the ghost until you tap " +
                    "Count it. It needs two other laps to compare with, so the first two laps " +
                    "are never marked."
            ) {
                OpmgSettingsPane("cut corners")
                Spacer(Modifier.height(10.dp))
                BigStepperRow("Note lap times over", "Point where lap times are called out", {
                    minLapStep(-1)
                }, {
                    minLapStep(1)
                }) { "${minLapText()} min" }
            }
            SCard(
                "Qualifying",
                "Qualifying shows only your best and last lap and says \"push\" after every lap, " +
                    "for a set number of laps."
            ) { QualifyingCard() }
        }
        SCard(
            "Reminders",
            "Reminders count time spent moving, and speak through the phone or your headset. " +
                "A hot phone gets its own warning."
        ) { RemindersCard() }
        SCard(
            "Sensors",
            "Jump detection feeds the jump log and the jump box. The g-force trace is what " +
                "crash replays and the landing chart are made from."
        ) { SensorsCard() }
        SCard("More for laps") {
            NavLink(
                "flag.checkered.2.crossed", "More for laps",
                "Moto mode, the shift light, ghost and target."
            ) { go("racetools") }
            navHairline()
            NavLink(
                "chart.bar.xaxis", "Laps on the map",
                "The laps card on the map and how small the tags are."
            ) { go("lapsmap") }
        }
        // All defaults are written first and settingsChanged runs once at the end, so listeners
        // see one consistent change and not a run of partial ones.
        ResetPageButton("laps and reminders") {
            Cfg.qualifying = false; Cfg.qualifyingLaps = 5
            Cfg.minLapSeconds = 45.0
            Cfg.fuelIntervalMin = 0.0; Cfg.breakIntervalMin = 0.0; Cfg.hotDay = false
            Cfg.jumpDetection = true; Cfg.recordGTrace = true
            Cfg.cutCheckMode = 2; Cfg.cutCheckLevel = 1
            AppCore.settingsChanged()
        }
    }

    // The lambda's ride is the mode being asked for, not the current Cfg.rideMode. Only
    // tr.rideMode is written on confirm, and any dismissal clears pendingRide, which closes the
    // dialog.
    pendingRide?.let { ride ->
        ConfirmDialog(
            "Switch to ${if (ride) "ride" else "lap"} mode?",
            "The session that's running now is ended and saved.",
            "Save this session and switch",
            false,
            action = { tr.rideMode = ride },
            onDismiss = { pendingRide = null }
        )
    }
}

// Seconds as minutes ("4 min") or seconds ("45 s").
private fun fmtShort(s: Double): String {
    // Whole minutes print with no decimals, for example 240 s becomes "4 min". Other values of 60
    // s or more go through fmtNum, so 90 s becomes fmtNum(1.5) min. Below 60 s the value is
    // truncated, not rounded, so 45.7 s becomes "45 s".
    if (s >= 60 && s % 60 == 0.0) return "${(s / 60).toInt()} min"
    return if (s >= 60) "${fmtNum(s / 60)} min" else "${s.toInt()} s"
}

@Composable
internal fun RaceToolsScreen() {
    AppCore.rev
    val tr = AppCore.tracker
    val moto = MotoRace
    val target = Cfg.targetLapSeconds

    // Write the target lap time.
    fun setTarget(seconds: Double) {
        // Each Cfg write on these screens is followed by settingsChanged, and a write without it
        // is not announced.
        Cfg.targetLapSeconds = seconds
        AppCore.settingsChanged()
    }

    // When nothing is active the list stays empty, and the hero card falls back to the generic
    // line.
    val parts = ArrayList<String>()
    if (moto.on) parts.add("Moto ${moto.summary}")
    if (target > 0) parts.add("target ${fmtLap(target)}")
    if (Cfg.shiftOn) parts.add("shift light at ${Units.speed(Cfg.shiftKmh)}")
    val motoStatus = when (moto.phase) {
        MotoRace.Phase.WAITING -> "Starts the first time you cross the line"
        MotoRace.Phase.RUNNING -> "Running now"
        MotoRace.Phase.LAPS_TO_GO ->
            if (moto.lapsLeft == 1) "Last lap" else "${moto.lapsLeft} laps to go"
        MotoRace.Phase.FINISHED -> "Finished. Tap to race again"
    }
    SettingsPage("Race tools") {
        StatusHeroCard(
            "flag.checkered.2.crossed", Sys.red,
            "Race tools",
            if (parts.isEmpty()) "Race yourself, race your mates, or race the clock."
            else parts.joinToString("  ·  ")
        )
        SCard(
            "Moto mode",
            "A timed race like a real moto. The clock starts the first time you cross the line. " +
                "When the time is up you finish the lap you're on, then ride the extra laps. " +
                "QuateRel calls out the laps to go and drops the chequered flag. Lap mode only."
        ) {
            MotoModeContent(moto, motoStatus)
        }
        SCard(
            "Speed screen",
            "The shift-light bar sits above the gauge and fills up as you near your limit, then " +
                "flashes. Use it as a speed limit for the pits or a gear reminder. The ring inside " +
                "the gauge shows how far round the lap you are."
        ) {
            ShiftLightRow()
            settingsHairline()
            ToggleRow("Circuit ring on the gauge",
                "A second ring around the number fills as you go round the lap, and the dot joins " +
                    "the circle on the map. Once a surface changes it tracks your real speed within " +
                    "that surface. The ghost gives it its reference times, and it shows up once " +
                    "you've done a clean lap on a line.",
                "circle.dashed", Pal.track,
                Cfg.lapRingOn
            ) { Cfg.lapRingOn = it; AppCore.settingsChanged() }
        }
        SCard(
            "Ghost and target",
            "The ghost is your best lap on this track. It shows on the map and as a white dot " +
                "on the ring and the lap bar. With a target set, the Target box (add it on the " +
                "speed screen) shows if you're on pace."
        ) {
            ToggleRow("Show the ghost", null, "person.crop.circle.dashed", Pal.track,
                Cfg.showGhost
            ) { Cfg.showGhost = it; AppCore.settingsChanged() }
            settingsHairline()
            StepperRow("Target lap time",
                if (target > 0) "Saves as a target you can beat. Tap again to clear."
                else "Saves as a target on each track, so your Grand Prix best is a different one.",
                onMinus = { setTarget(target - 1) },
                onPlus = { setTarget(target.takeUnless { it <= 0 }?.plus(1) ?: 60.0) }
            ) { if (target > 0) fmtLap(target) else "off" }
            if (target > 0) {
                // Dragging the slider to 0 turns the target off, and since this block only shows
                // while the target is above 0, the slider disappears.
                ThresholdSlider("Say if you're on target", Cfg.targetLapSeconds,
                    { Cfg.targetLapSeconds = it; AppCore.settingsChanged() },
                    null,
                    sliderRange = 0.0..600.0, step = 1.0, format = { fmtNum(it) }
                )
                settingsHairline()
                ToggleRow("Say it aloud at the line",
                    "\"Crushing it\", \"Target in reach\" or \"Need more\", whichever it is.",
                    "person.wave.2.crop.square", Pal.highlight,
                    Cfg.speakTarget
                ) { Cfg.speakTarget = it; AppCore.settingsChanged() }
            }
        }
        SCard(
            "Start and conditions",
            "The timer button next to Set Start Line on the Laps tab starts the countdown. It " +
                "beeps each second, then the lap timer starts on GO. " +
                "The weather is looked up once per ride from open-meteo.com using your position " +
                "rounded to about 1 km."
        ) {
            // The crossfade is keyed on whether the countdown is on, so 0 means off. Minus stops
            // at 0. Plus from off jumps to 5 s rather than 1 s, and once on it stops at 30 s.
            Crossfade(Cfg.countdownSecs > 0, animationSpec = tween(260), label = "") { on ->
                StepperRow("Countdown", null, onMinus = {
                    Cfg.countdownSecs = (Cfg.countdownSecs - 1).coerceAtLeast(0)
                    AppCore.settingsChanged()
                }, onPlus = {
                    Cfg.countdownSecs = if (on) {
                        (Cfg.countdownSecs + 1).coerceAtMost(30)
                    } else {
                        5
                    }
                    AppCore.settingsChanged()
                }) {
                    if (on) {
                        "${Cfg.countdownSecs} s"
                    } else {
                        "off"
                    }
                }
            }
            settingsHairline()
            ToggleRow("Record ride conditions", null, "cloud.sun", Pal.track,
                Cfg.logWeather
            ) { Cfg.logWeather = it; AppCore.settingsChanged() }
        }
        SCard {
            NavLink("sensor.tag.radiowaves.forward", "Riding your local track",
                "Track and event notices for listed tracks, and two-letter flag callouts out " +
                    "on course. Changes how race bulletins are used while you ride, not what " +
                    "they say."
            ) { go("trackrace") }
        }
        ResetPageButton("race tools") {
            // Moto settings live on MotoRace, not Cfg, but they are still followed by the same
            // settingsChanged call.
            moto.on = false; moto.minutes = 15; moto.extraLaps = 2
            Cfg.shiftOn = false; Cfg.shiftKmh = 80.0; Cfg.shiftStartPct = 60.0
            Cfg.lapRingOn = true
            Cfg.showGhost = true
            Cfg.speakTarget = true
            Cfg.countdownSecs = 5
            Cfg.logWeather = true
            AppCore.settingsChanged()
        }
    }
}
