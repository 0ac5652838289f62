/*
 * Draws the trail-mode screen: a back-to-start card, ride stats, the offline map and the start,
 * finish, share and clear controls. TrailModeScreen reads TrailMode and the group's own position
 * on each composition and works out the distance and bearing to the start. Its buttons call
 * TrailMode.begin, end and clear, and the clear only happens after a confirm dialog controlled by
 * a remembered flag. Elapsed time is refreshed by a half-second loop that runs only while a ride
 * is active. WideButton is the full-width gradient button used to start and finish rides.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.app.Export
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.TrailMode
import com.quaterel.core.Units
import com.quaterel.core.bearingDegrees
import com.quaterel.core.cardinal
import com.quaterel.core.fmtClock
import com.quaterel.core.metresBetween
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.coroutines.delay

// Trail mode: an arrow that always points back to the start, the straight-line
// distance and direction, and the trail drawn on a map. Works with no signal.

@Composable
fun WideButton(
    label: String, icon: String, color: Color, enabled: Boolean = true, onClick: () -> Unit
) {
    // Gloves mode raises the minimum height from 54dp to 80dp, giving a larger touch target.
    val g = Cfg.glovesMode
    val shape = Look.shape(18f)
    val h = if (g) 80.dp else 54.dp
    // A disabled button is drawn at 40% opacity, and clickable(enabled = enabled) below stops its
    // onClick from firing.
    val alpha = if (enabled) 1f else 0.4f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = h)
            .alpha(alpha)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(color, color.copy(alpha = 0.82f))), shape)
            .clickable(enabled = enabled) { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
    ) { Ico(icon, 16.dp, Color.Black); BodyText(label, 16f, FontWeight.ExtraBold, Color.Black) }
}

// Short distances in the small unit, longer ones in the long unit.
private fun longDistShort(m: Double): String =
    if (m < 1000.0) Units.dist(m) else Units.longDist(m)

@Composable
fun TrailModeScreen() {
    // Read only for its side effect; the value is discarded.
    AppCore.rev
    val ctx = LocalContext.current
    // Called before any TrailMode field is read below, on every composition.
    TrailMode.load()
    var confirmClear by remember { mutableStateOf(false) }

    val active = TrailMode.active
    val hasTrail = TrailMode.hasTrail
    val g = AppCore.group
    val myLat = g.myLat
    val myLon = g.myLon
    val startLat = TrailMode.startLat
    val startLon = TrailMode.startLon
    // Holds a pair of (metres, bearing in degrees) only when both the start point and a current
    // fix exist. When it is null, the distance shows "--" and the direction line is hidden.
    val toStart = if (startLat != null && startLon != null && myLat != null && myLon != null)
        metresBetween(myLat, myLon, startLat, startLon) to
            bearingDegrees(myLat, myLon, startLat, startLon) else null
    // Course over ground; when it is unknown it falls back to 0, so the arrow then shows the raw
    // bearing as if the rider faced north.
    val heading = AppCore.tracker.lap.courseDeg ?: 0.0
    // Starting needs a current fix, because begin takes the current position as the start point.
    val canStart = myLat != null && myLon != null

    SettingsPage("Trail mode", 0, true, null) {
        // Hero — green while riding
        val pillColor =
            when {
                active -> Sys.green
                hasTrail -> Pal.accent
                else -> Sys.gray
            }
        StatusHeroCard(
            icon = "figure.hiking", tint = pillColor,
            title = when {
                active -> "Trail ride running"
                hasTrail -> "Trail ride finished"
                else -> "Trail mode"
            },
            detail = when {
                active ->
                    "Your trail is being drawn, and the arrow always points back to the start."
                hasTrail -> "Share it as a GPX file, or start a new one."
                else ->
                    "For rides without laps. It marks where you start, draws your trail and always points the way back. Works with no signal."
            }
        )

        // The navigation card and the stats appear only once a trail exists, whether it is running
        // or finished.
        if (hasTrail) {
            // Live back-to-start navigation
            Row(
                modifier = Modifier.card(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Box(
                    modifier =
                        Modifier.size(90.dp).background(Pal.good.copy(alpha = 0.2f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The arrow is turned by the bearing minus the heading, so it points relative
                    // to the direction of travel. For example, a bearing of 90° and a heading of
                    // 30° rotate the icon by 60°.
                    Box(
                        modifier =
                            Modifier.rotate(
                                if (toStart != null) (toStart.second - heading).toFloat() else 0f
                            ),
                        contentAlignment = Alignment.TopStart
                    ) { Ico("location.north.fill", 44.dp, Pal.good) }
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Caption("BACK TO START")
                    NumText(
                        toStart?.let { longDistShort(it.first) } ?: "--",
                        38f,
                        FontWeight.ExtraBold,
                        Pal.text
                    )
                    // Shows a cardinal label followed by the bearing rounded to whole degrees; for
                    // example, 91.6 becomes 92°.
                    if (toStart != null) {
                        BodyText(
                            "${cardinal(toStart.second)} ${toStart.second.roundToLong()}°",
                            15f,
                            FontWeight.SemiBold,
                            Pal.dim
                        )
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                StatCard(
                    "DISTANCE",
                    Units.longDist(TrailMode.distance),
                    Pal.text,
                    Modifier.weight(1f)
                )
                StatCard("CLIMB", Units.dist(TrailMode.climb), Pal.text, Modifier.weight(1f))
            }
            var tick by remember { mutableStateOf(Clock.now()) }
            // Keyed on active, so the effect restarts when a ride starts or ends. With active
            // false, the loop exits at once and tick stays frozen.
            LaunchedEffect(active) {
                while (active) {
                    tick = Clock.now()
                    delay(500)
                }
            }
            // Falls back to startedMs when there are no crumbs yet, which gives an elapsed time of
            // 0.
            val lastMs = TrailMode.crumbs.lastOrNull()?.timeMs ?: TrailMode.startedMs
            // Elapsed time is in seconds. A running ride measures up to the ticking clock, and a
            // finished ride measures up to its last crumb. For example, a last crumb 1,530,000 ms
            // after the start gives 1530 s.
            val elapsed =
                ((if (active) tick else lastMs) - TrailMode.startedMs) / 1000.0
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                StatCard(
                    "TIME",
                    fmtClock(max(0.0, elapsed)),
                    if (active) Pal.text else Pal.dim,
                    Modifier.weight(1f)
                )
                // The top speed is stored in km/h and shown in whichever speed unit the user
                // chose, with a matching label.
                StatCard(
                    "TOP ${Units.speedUnit().uppercase()}",
                    Units.speedNumber(TrailMode.topKmh).toString(),
                    Pal.text,
                    Modifier.weight(1f)
                )
            }
        }

        // The trail itself, on the offline map.
        OfflineTrackView(Modifier.fillMaxWidth().height(340.dp))

        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (active) {
                WideButton("FINISH TRAIL RIDE", "flag.checkered", Pal.accent) { TrailMode.end() }
            } else {
                WideButton(
                    if (hasTrail) "START A NEW TRAIL RIDE HERE"
                    else "START TRAIL RIDE HERE",
                    "play.fill",
                    Pal.good,
                    canStart
                ) { if (myLat != null && myLon != null) TrailMode.begin(myLat, myLon) }
                if (!canStart) {
                    BodyText(
                        "Waiting for GPS before it can start.",
                        13f,
                        FontWeight.Normal,
                        Pal.dim
                    )
                }
            }

            // Share and clear are offered only for a finished trail, never while it is still
            // recording.
            if (hasTrail && !active) {
                SCard(null, "GPX opens in Strava, Google Earth, Gaia GPS and most map apps.") {
                    // A GPX track needs at least two points, so with zero or one crumb only the
                    // clear button is shown.
                    if (TrailMode.crumbs.size > 1) {
                        SettingButton(
                            "Share the ride as a GPX file",
                            null,
                            "square.and.arrow.up",
                            Sys.blue
                        ) {
                            // The file name is stamped with the ride's start time as
                            // year-month-day-hourminute. Locale.US keeps the digits ASCII whatever
                            // the phone's language.
                            val stamp =
                                SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(
                                    Date(TrailMode.startedMs)
                                )
                            Export.shareFile(
                                ctx,
                                "QuateRel-trail-$stamp.gpx",
                                "application/gpx+xml",
                                TrailMode.gpx()
                            )
                        }
                        SDivider()
                    }
                    // This only raises the confirm flag; the trail is removed in the dialog's
                    // confirm action.
                    SettingButton("Clear this trail", null, "trash.fill", Sys.red, true) {
                        confirmClear = true
                    }
                }
            }
        }
    }

    // The dialog is drawn outside SettingsPage and overlays the whole screen. Confirming clears
    // the trail and then signals Bus.changed(), while dismissing resets the flag.
    if (confirmClear) {
        ConfirmDialog(
            "Clear the trail?",
            "The trail, distance and time are removed from this phone.",
            "Clear",
            true,
            { TrailMode.clear(); Bus.changed() },
            { confirmClear = false }
        )
    }
}
