/*
 * Compose UI for the Speed tab, the full-screen dash, the small status badges they share and the
 * dash's settings card. Each composable reads AppCore.rev so it recomposes when that value
 * changes, then reads live values from AppCore.tracker.lap and settings from Cfg. SpeedScreen
 * stacks a top row, a gauge sized from the available space and a scrolling column of boxes. The
 * top row's button pushes Dest.Dash, and DashScreen shows it. DashScreen sets the dash-open flag,
 * keeps the screen on and goes immersive while it is shown, and undoes all three when it leaves.
 * It pops itself off Nav when a crash alert or prompt appears, or when its close button is held.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.DeviceMonitor
import com.quaterel.core.FuelWatch
import com.quaterel.core.Fx
import com.quaterel.core.Units
import com.quaterel.core.fmtClock
import com.quaterel.core.fmtLap
import java.text.DateFormat
import java.util.Date
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * Returns the GPS level that GPSBadge draws. It is 0 if no fix has ever arrived (lastFixMs is 0),
 * so the staleness check never applies before the first fix. After that the age comes first: a fix
 * more than 12 s old gives -1 whatever its accuracy. A negative accuracy gives 0. Otherwise the
 * level is 3 up to 8 m, 2 up to 16 m and 1 above that. Example: a fix 5 s old at 10 m gives 2, and
 * the same fix 13 s later gives -1.
 */
fun gpsState(): Int {
    val lap = AppCore.tracker.lap
    if (lap.lastFixMs == 0L) return 0
    // The age is divided as a Double, so 12.4 s counts as stale and is not truncated to 12.
    val age = (Clock.now() - lap.lastFixMs) / 1000.0
    if (age > 12) return -1
    val a = lap.gpsAccuracyM
    if (a < 0) return 0
    return if (a <= 8) 3 else if (a <= 16) 2 else 1
}

/** GPS signal bars. `gpsState()` turns the tracker's last fix and accuracy
 *  into a bar count (-1 stale fix, 0 no fix or no accuracy, 1-3
 *  weak/ok/strong); the bars here just paint it. */
@Composable fun GPSBadge() {
    // Read here, or Compose skips this (its inputs stay the same) and it never redraws.
    AppCore.rev
    val strength = gpsState()
    // A stale fix replaces the whole badge with a red NO GPS chip and returns before any bars are
    // drawn.
    if (strength < 0) { Chip("NO GPS", Pal.bad); return }
    // Levels 1 and 0 both fall to the warn colour. At 0 no bar lights and the label uses dim, so
    // that colour shows only at level 1.
    val col = when (strength) {
        3 -> Pal.good
        2 -> Pal.yellow
        else -> Pal.warn
    }
    Row(
        Modifier.background(Color.White.copy(alpha = 0.06f), CircleShape).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The row is fixed at 13 dp and its bars align to the bottom, so the bars grow upward from
        // a shared baseline.
        Row(Modifier.height(13.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Bar i is 4 + 3i dp tall (7, 10 and 13 dp), so the tallest exactly fills the row.
            // Bars with i up to the level are lit and the rest are faint, so level 2 lights the
            // first two.
            for (i in 1..3) {
                Box(
                    Modifier.width(3.5.dp).height((4 + i * 3).dp)
                        .background(if (i <= strength) col else Color.White.copy(alpha = 0.15f), CircleShape)
                )
            }
        }
        // The label is dim when there is no fix, and otherwise takes the colour of the lit bars.
        CapText("GPS", 10f, FontWeight.ExtraBold, if (strength == 0) Pal.dim else col, 0.6f)
    }
}

/**
 * A pill that shows the current mode and flips it through tracker.setRideMode. rideMode is read
 * once per composition, so the direct flip and the dialog both switch to the opposite of what the
 * pill shows.
 */
@Composable fun ModePill() {
    // Read here, or Compose skips this (its inputs stay the same) and it never redraws.
    AppCore.rev
    val tracker = AppCore.tracker
    val rideMode = Cfg.rideMode
    // Kept by remember across recompositions. Setting it true is what brings up the confirm dialog
    // below, and onDismiss clears it.
    var pendingFlip by remember { mutableStateOf(false) }
    Row(
        Modifier
            .background(Pal.accent.copy(alpha = 0.18f), CircleShape)
            .clip(CircleShape)
            .clickable {
                // Switching ends a running session, so that case asks first.
                if (tracker.sessionRunning) pendingFlip = true else tracker.setRideMode(!rideMode)
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The icon and the word both follow the same rideMode value that the click flips.
        Ico(if (rideMode) "road.lanes" else "stopwatch", 14.dp, color = Pal.accent)
        CapText(if (rideMode) "RIDE" else "LAPS", 11.5f, FontWeight.ExtraBold, Pal.accent, if (Look.race) 0.6f else 1.2f)
    }
    if (pendingFlip) {
        // The title names the mode being switched to, so in ride mode it asks about lap mode.
        ConfirmDialog(
            "Switch to ${if (rideMode) "lap" else "ride"} mode?",
            "The session that's running now is ended and saved.",
            "Save this session and switch",
            false,
            onConfirm = { tracker.setRideMode(!rideMode) },
            onDismiss = { pendingFlip = false },
        )
    }
}

/**
 * Shows the ride clock, then the distance, then the fuel time left. Each item after the clock
 * appears only when its condition below holds.
 */
@Composable fun RideTimeLabel() {
    // Read here, or Compose skips this (its inputs stay the same) and it never redraws.
    AppCore.rev
    val lap = AppCore.tracker.lap
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Ico("clock", 13.dp, color = Pal.dim)
        NumText(fmtClock(lap.rideTime), 17f, FontWeight.Bold)
        // Distance stays hidden below 100 m, so a ride that has barely started shows only the
        // clock.
        if (lap.distanceM >= 100) NumText(Units.longDist(lap.distanceM), 14f, FontWeight.SemiBold, Pal.dim)
        // tank-left estimate, only while riding
        val fuel = FuelWatch.estimate
        // The estimate needs both a non-null FuelWatch value and a running lap. Without either
        // condition, nothing is drawn.
        if (fuel != null && lap.running) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Ico("fuelpump.fill", 12.dp, color = Pal.accent)
                // hoursLeft becomes seconds for fmtClock, and a negative result is clamped to 0.
                // For example, 1.5 h becomes 5400 s, and -0.2 h shows as 0.
                NumText(fmtClock(max(fuel.hoursLeft * 3600, 0.0)), 14f, FontWeight.SemiBold, Pal.accent)
            }
        }
    }
}

/**
 * The status row at the top of the Speed tab. Its height is fixed at 30 dp, and the Dash button
 * reuses that value for both its height and its minimum width.
 */
@Composable private fun TopRow() {
    // Read here, or Compose skips this (its inputs stay the same) and it never redraws.
    AppCore.rev
    val tracker = AppCore.tracker
    val lap = tracker.lap
    val topRowHeight = 30.dp
    Row(
        Modifier.fillMaxWidth().height(topRowHeight), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ModePill()
        RuigWatchingBadge()
        if (lap.testMode) Chip("TEST", Pal.accent)
        CrashPausedChip()
        // The grade appears only when its magnitude is at least 1%. Climbs use the accent colour
        // with an up arrow and descents use the good colour with a down arrow. "%.0f" rounds, so
        // -2.6 shows as a green "3%", and 0.9 is never shown.
        lap.gradientPct?.let { g -> if (kotlin.math.abs(g) >= 1) {
            Row(Modifier.background(Pal.card, CircleShape).padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                val col = if (g > 0) Pal.accent else Pal.good
                Ico(if (g > 0) "arrow.up.right" else "arrow.down.right", 13.dp, color = col)
                NumText("${"%.0f".format(kotlin.math.abs(g))}%", 14f, FontWeight.Bold, col)
            }
        } }
        // A weighted spacer takes up the free width, pushing the Dash button, the GPS badge and
        // the ride time to the row's right end.
        Box(Modifier.weight(1f))
        // Opens the full-screen dash.
        // Its word sits under the icon, so the full row still fits beside the clock.
        Column(
            Modifier
                .height(topRowHeight)
                .widthIn(min = topRowHeight)
                .background(Pal.card, CircleShape)
                .clip(CircleShape)
                .clickable { Nav.push(Dest.Dash) }
                .padding(horizontal = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
        ) {
            Ico("arrow.up.left.and.arrow.down.right", 11.dp, color = Pal.dim)
            BodyText("Dash", 10f, FontWeight.Bold, Pal.dim, maxLines = 1)
        }
        GPSBadge()
        RideTimeLabel()
    }
}

/**
 * Everything below the gauge. It scrolls vertically, so content taller than the space left on
 * screen stays reachable.
 */
@Composable private fun Boxes() {
    // Read here, or Compose skips this (its inputs stay the same) and it never redraws.
    AppCore.rev
    val lap = AppCore.tracker.lap
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
    ) {
        // Ride mode shows the ride stats strip, and lap mode shows MotoBar in its place.
        if (Cfg.rideMode) RideStatsStrip() else MotoBar()
        // Tips only show before timing starts and outside test mode.
        if (Cfg.showTips && !lap.timing && !lap.testMode) TipCard()
        SpeedWidgetsView()
    }
}

/**
 * Centres the speed gauge across the full width at a square size of d, which the caller derives
 * from the screen's constraints.
 */
@Composable private fun Gauge(d: Dp) {
    AppCore.rev
    val lap = AppCore.tracker.lap
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        SpeedGauge(lap.speedKmh, Cfg.gaugeMax, lap.maxKmh, Modifier.size(d), SpeedScreenLambda1.lambda1)
    }
}

@Composable fun SpeedScreen() {
    AppCore.rev
    val ctx = LocalContext.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackdrop()
        // The inset order matters: the status bar and tab bar come off first, then the 16 dp sides
        // and 8 dp top. SpeedScreenLambda2 therefore measures only the area that is left.
        BoxWithConstraints(Modifier.fillMaxSize()
            .statusBarsPadding().tabBarInset().padding(horizontal = 16.dp).padding(top = 8.dp), content = SpeedScreenLambda2)
    }
}

/** The Speed tab's body: top row, gauge and boxes. */
internal val SpeedScreenLambda2: @Composable BoxWithConstraintsScope.() -> Unit = BoxWithConstraints@{
            Column(
                Modifier.fillMaxSize().padding(0.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TopRow()
                // The gauge takes the smallest of 72% of the width, 430 dp and 44% of the height.
                // Example: a 400 x 800 dp area gives min(288, 430, 352) = 288 dp. On tall narrow
                // screens width decides, and on short ones height does.
                Gauge(minOf(this@BoxWithConstraints.maxWidth * 0.72f, 430.dp, this@BoxWithConstraints.maxHeight * 0.44f))
                Boxes()
            }
}

/** Full-screen speed and live lap timer for a phone on the handlebars.
 *  Opened by the top row's expand button; closes on a held close button,
 *  or by itself once a crash alert or prompt shows. */
@Composable fun DashScreen() {
    AppCore.rev
    val tracker = AppCore.tracker
    tracker.lap
    val crashNow = tracker.crash
    val ctx = LocalContext.current
    // Keyed on Unit, so it runs once when the dash enters composition and onDispose runs once when
    // it leaves. The open flag, keep-screen-on and immersive mode are therefore set and undone as
    // a pair. If no main activity is found, act is null and only the flag changes.
    DisposableEffect(Unit) {
        AppCore.setDashOpen(true)
        val act = ctx.findMainActivity()
        act?.applyKeepScreenOn()
        act?.setDashImmersive(true)
        onDispose { AppCore.setDashOpen(false); act?.applyKeepScreenOn(); act?.setDashImmersive(false) }
    }
    val crashShowing = crashNow.alertActive || crashNow.promptActive
    // This re-runs each time crashShowing changes. It pops only while the dash is the top
    // destination, so it never removes another screen that is already on top.
    LaunchedEffect(crashShowing) { if (crashShowing && Nav.top() is Dest.Dash) Nav.pop() }
    var now by remember { mutableStateOf(Clock.now()) }
    // Updates now once per second for the bottom clock. The loop is cancelled when DashScreen
    // leaves composition.
    LaunchedEffect(Unit) { while (true) { now = Clock.now(); delay(1000) } }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // On a portrait screen with dash rotation set, lay out landscape and turn it.
            val sideways = Cfg.dashRotate != 0 && maxHeight > maxWidth
            val boxW = if (sideways) maxHeight else maxWidth
            val boxH = if (sideways) maxWidth else maxHeight
            Box(Modifier.requiredSize(boxW, boxH).rotate(
                if (!sideways) 0f else if (Cfg.dashRotate == 1) 90f else -90f), Alignment.Center) {
                DashLayout(boxW.value, boxH.value, now)
                // pre-ride countdown, drawn over the layout
                tracker.countdown?.takeIf { it > 0 }?.let {
                    NumText("$it", boxH.value * 0.7f, FontWeight.ExtraBold, Pal.accent)
                }
            }
        }
    }
}

/**
 * boxW and boxH are dp counts passed as plain floats, so text sizes scale with the rotated box.
 * Speed sits on the left, the mode's values on the right, with the shift bar above and the status
 * strip below.
 */
@Composable private fun DashLayout(boxW: Float, boxH: Float, now: Long) {
    AppCore.rev
    val lap = AppCore.tracker.lap
    Column(
        Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ShiftLightBar(lap.speedKmh)
        Row(
            Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // Speed readout on the left
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The speed turns red above 92% of Cfg.gaugeMax. For example, with a 200 maximum
                // it turns red above 184.
                NumText("${Units.speedNumber(lap.speedKmh)}",
                    boxH * 0.56f, FontWeight.ExtraBold, if (lap.speedKmh > Cfg.gaugeMax * 0.92) Pal.bad else Color.White)
                // The unit label scales with the box height, but never goes below 14.
                CapText(Units.speedUnit().uppercase(),
                    max(14f, boxH * 0.05f), FontWeight.Bold, Pal.dim, 3f)
            }
            // Mode values on the right
            Column(Modifier.width((boxW * 0.4f).dp),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (Cfg.rideMode) {
                    DashValue("RIDE TIME", fmtClock(lap.rideTime), boxH * 0.15f)
                    DashValue("DISTANCE", Units.longDist(lap.distanceM), boxH * 0.10f)
                    DashValue("TOP SPEED", Units.speed(lap.maxKmh), boxH * 0.10f, Pal.accent)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Before timing starts this reads LAP TIME. While timing, the number is
                        // completed laps + 1, so after three laps it shows LAP 4.
                        Caption(if (!lap.timing) "LAP TIME" else "LAP ${lap.laps.size + 1}")
                        LiveLapTimer(boxH * 0.15f)
                    }
                    DeltaBadge(lap.liveDelta, boxH * 0.12f)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(Modifier.weight(1f)) {
                            // This is null until a lap completes, and fmtLap takes the null.
                            DashValue("LAST", fmtLap(lap.laps.lastOrNull()?.seconds), boxH * 0.07f)
                        }
                        Box(Modifier.weight(1f)) {
                            DashValue("BEST", fmtLap(lap.bestLap), boxH * 0.07f, tint = Pal.good)
                        }
                    }
                }
            }
        }
        DashBottomStrip(now)
    }
}

/**
 * A caption over a large value. The value's size is floored at 16, so on a 100-high box a 0.07
 * share gives 16 rather than 7.
 */
@Composable private fun DashValue(title: String, value: String, maxSize: Float, tint: Color = Color.White) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Caption(title)
        NumText(value, max(maxSize, 16f), FontWeight.Bold, tint)
    }
}

/** Battery, GPS, heat and clock along the dash's bottom, with the
 *  hold-to-close button at the end. */
@Composable private fun DashBottomStrip(now: Long) {
    val pct = DeviceMonitor.batteryPct
    val charging = DeviceMonitor.charging
    val heat = DeviceMonitor.heat
    // Charging overrides the level icon. Otherwise the thresholds run low to high, so 14 gives
    // battery.0 and 50 gives battery.50. A negative, missing reading also falls into battery.0.
    val symbol = when {
        charging -> "battery.100.bolt"
        pct < 15 -> "battery.0"; pct < 40 -> "battery.25"
        pct < 65 -> "battery.50"; pct < 90 -> "battery.75"
        else -> "battery.100"
    }
    // Only drives the button's highlight. onPress sets it for as long as the finger is down.
    var press by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().height(34.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Low battery turns red unless charging; a missing reading (negative) shows "--".
        val tint = if (pct in 0..19 && !charging) Pal.bad else Color.White
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Ico(symbol, 16.dp, color = tint)
            NumText(if (pct >= 0) "$pct%" else "--", 16f, FontWeight.Bold, tint)
        }
        GPSBadge()
        // The heat chip appears from level 2 upward, in the warn colour at 2 and in red at 3 or
        // more.
        if (heat >= 2) Chip(DeviceMonitor.heatName.uppercase(), if (heat >= 3) Pal.bad else Pal.warn)
        Box(Modifier.weight(1f))
        // Formats the once-a-second tick from DashScreen as a short time in the device's locale.
        NumText(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(now)), 16f, FontWeight.Bold, Pal.dim)
        // Only a long press closes the dash.
        Row(
            Modifier.clip(CircleShape).background(Color.White.copy(alpha = if (press) 0.20f else 0.10f))
                .pointerInput(Unit) { detectTapGestures(
                    onPress = { press = true; awaitRelease(); press = false },
                    onLongPress = { Fx.haptic("medium"); if (Nav.top() is Dest.Dash) Nav.pop() },
                ) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Ico("xmark", 11.dp, color = Pal.dim)
            CapText("HOLD TO CLOSE", 11f, FontWeight.ExtraBold, Pal.dim, 1f)
        }
    }
}

/** Shown while crash detection is paused until the next ride; tapping it
 *  turns detection back on. */
@Composable fun CrashPausedChip() {
    // Read here, or Compose skips this (its inputs stay the same) and it never redraws.
    AppCore.rev
    // Nothing is drawn unless detection is enabled and paused until the next ride. The same crash
    // object that decides visibility also handles the tap.
    val crash = AppCore.tracker.crash
    if (!crash.enabled || !crash.pausedUntilRide) return
    Row(
        Modifier.clip(CircleShape).background(Sys.orange.copy(alpha = 0.18f))
            .clickable {
                // Resumes detection on the tap. The next recomposition then sees pausedUntilRide
                // cleared and hides the chip.
                crash.resumeNow()
                Fx.haptic("medium")
            }
            .padding(horizontal = 9.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Ico("pause.circle.fill", 11.dp, color = Sys.orange)
        CapText("CRASH", 10.5f, FontWeight.ExtraBold, Sys.orange, 0.6f)
    }
}

/** Settings card for the dash screen. */
@Composable fun DashSettingsCard() {
    AppCore.rev
    SCard("Dash screen", footer =
        "A big speed and lap timer for a phone on the handlebars. Open it with " +
            "the full-screen button at the top of the Speed screen. Hold the " +
            "close button for a moment to leave, so a bump can't shut it. " +
            "Turn the dash sideways if your phone is locked to portrait in its " +
            "mount; if it comes up upside down, pick the other direction. A crash " +
            "alert closes it so you can see the alert.") {
        // dashRotate is stored as an Int but the menu works with string keys, so the value goes
        // out through toString and comes back through toInt. DashScreen reads 0 as off, 1 as a 90°
        // turn and 2 as a -90° turn.
        SettingMenu("Turn dash for portrait mounts", null, "rotate.right.fill", Sys.blue, Cfg.dashRotate.toString(),
            listOf("0" to "Off (locked-landscape phones)", "1" to "Turn right (90°)", "2" to "Turn left (-90°)")) { Cfg.dashRotate = it.toInt() }
    }
}
