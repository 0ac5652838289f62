/*
 * Builds the app's settings screens in Compose: the searchable settings home and the
 * laps-and-reminders, race-tools and display-and-units pages. settingsGroups turns live values
 * from Cfg and the stores into SItem rows grouped into SGroup values. It reads those values afresh
 * on each call, so the status text matches the moment of composition. SettingsHomeScreen either
 * lays these groups out under the header, quick switches and ride profiles, or filters them by
 * search words. Controls write straight to Cfg or a store, then call AppCore.settingsChanged, and
 * the quick switches also call Bus.changed. The go helper reuses the same row list to open a page
 * by its key.
 */
package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.ProfileStore
import com.quaterel.core.Cfg
import com.quaterel.core.RiderStats
import com.quaterel.core.levelTitle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import com.quaterel.core.Fx
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.MotoRace
import com.quaterel.core.PowerSaver
import com.quaterel.core.VoiceCfg
import com.quaterel.core.VoiceLink
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Divider
import com.quaterel.core.Backup
import com.quaterel.core.BikeStore
import com.quaterel.core.CrashPause
import com.quaterel.core.EmergencyInfo
import com.quaterel.core.FuelWatch
import com.quaterel.core.GoalStore
import com.quaterel.core.HazardStore
import com.quaterel.core.MaintenanceStore
import com.quaterel.core.TestLock
import com.quaterel.core.TrackLink
import com.quaterel.core.TrailMode
import com.quaterel.core.Units
import com.quaterel.core.fmtLap
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import com.quaterel.core.fmtNum
import android.content.Context
import android.os.Build
import kotlin.math.max
import kotlin.math.min

/** Header row of the settings screen: level ring with avatar or initials, rider name, level line
 *  and version, plus a profile shortcut. Tapping the row opens tab 5. */
@Composable
private fun HeaderCard(onSettings: () -> Unit) {
    // Level and progress come from RiderStats on every composition, so the ring follows any change
    // that triggers a recomposition.
    val level = RiderStats.level
    // The clamp keeps a sliver of arc visible. Progress 0 is drawn as 0.02, which is 7.2 degrees
    // of arc, and anything above 1 stops at a full circle.
    val progress = RiderStats.levelProgress.toFloat().coerceIn(0.02f, 1f)
    // Takes the first letter of up to two words, uppercased. For " ana  de lima", trimming and
    // splitting on single spaces gives ana, an empty piece, de and lima. The filter drops the
    // empty piece, so the result is "AD". A blank name falls back to "DL".
    val initials = Cfg.riderName.trim().split(" ").filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1) }.uppercase().ifEmpty { "DL" }
    val accent = Pal.accent
    // A null profile means no profile exists yet. This one value decides both the avatar in the
    // ring and the label on the shortcut at the right.
    val me = ProfileStore.me
    // A tap anywhere on the row opens the social tab. The version text has its own clickable, so a
    // tap on it runs onSettings instead.
    Row(
        Modifier
            .fillMaxWidth()
            .cardSurface()
            .clickable { Nav.goTab(Nav.SOCIAL) }
            .padding(16.dp * Look.padFactor()),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Accented progress ring around the level badge
        Box(Modifier.size(62.dp), contentAlignment = Alignment.Center) {
            // The stroke is centred on the arc's path. Insetting by half the stroke and shrinking
            // the box by a full stroke keeps the 4dp line inside the 62dp canvas. At density 2
            // that is an 8px stroke on a 124px canvas, with a 116px arc box at offset 4.
            Canvas(Modifier.size(62.dp)) {
                val stroke = 4.dp.toPx()
                val inset = stroke / 2
                val arcSize = Size(size.width - stroke, size.height - stroke)
                // The faint full track is drawn first, then the accent arc on top of it. The arc
                // starts at -90 degrees, which is 12 o'clock, and sweeps clockwise by 360 times
                // progress: 0.25 ends at 3 o'clock.
                drawArc(accent.copy(alpha = 0.18f), 0f, 360f, false,
                    topLeft = Offset(inset, inset), size = arcSize, style = Stroke(stroke))
                drawArc(accent, -90f, 360f * progress, false,
                    topLeft = Offset(inset, inset), size = arcSize,
                    style = Stroke(stroke, cap = StrokeCap.Round))
            }
            // The rider's uploaded photo when set, else the initials badge
            if (me != null && me.hasAvatar) {
                // The 50dp avatar sits inside the 62dp box, which leaves room for the 4dp ring
                // around it.
                RiderAvatar(me.handle, me.name, me.color, hasAvatar = true, size = 50.dp,
                    version = ProfileStore.avatarVersion)
            } else {
                // Initials are also used when a profile exists but has no uploaded photo.
                NumText(initials, 22f, FontWeight.ExtraBold)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A blank or whitespace-only name shows a fixed placeholder instead of an empty line.
            BodyText(Cfg.riderName.trim().ifEmpty { "QuateRel rider" }, 21f, FontWeight.ExtraBold,
                maxLines = 1)
            // The bike is appended only when it is set, so riders without one get no trailing
            // separator.
            BodyText("Level $level  ·  ${levelTitle(level)}" +
                (if (Cfg.riderBike.isNotEmpty()) "  ·  ${Cfg.riderBike}" else ""),
                13f, FontWeight.SemiBold, Pal.accent, maxLines = 1)
            // This text is the only place that calls onSettings. SettingsHomeScreen counts those
            // taps to reach the secret screen.
            BodyText("Version beta 9.8", 12f, FontWeight.Medium, Pal.dim,
                Modifier.clickable { onSettings() })
        }
        // Profile shortcut label; "Make profile" when none exists yet.
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The icon and the label both depend only on whether a profile exists, not on whether
            // it has an avatar.
            Ico(if (me != null) "person.crop.circle" else "person.crop.circle.badge.plus",
                22.dp, Pal.accent)
            BodyText(if (me != null) "Profile" else "Make profile", 10f, FontWeight.Bold,
                Pal.accent)
        }
    }
}

// Draws the header card's progress ring: a faint full track plus an arc sized by progress.
private fun DrawScope.drawHeaderRing(r: Color, p: Float) {
    val sw = 5.dp.toPx()
    val off = Offset(sw / 2f, sw / 2f)
    val s = Size(size.width - sw, size.height - sw)
    // faint track
    drawArc(
        Color.White.copy(alpha = 0.10f),
        startAngle = 0f, sweepAngle = 360f, useCenter = false,
        topLeft = off, size = s, style = Stroke(width = sw)
    )
    // filled arc in the ring's color, starting at 12 o'clock
    drawArc(
        r,
        startAngle = -90f, sweepAngle = 360f * p, useCenter = false,
        topLeft = off, size = s, style = Stroke(width = sw, cap = StrokeCap.Round)
    )
}

/**
 * A single toggle tile. When selected it has an accent gradient, black content and a border with
 * zero alpha. When not selected it has a faint white fill, a faint border and white content. Every
 * tap fires a light haptic before onClick. The minimum height of 72dp keeps tiles even when a
 * label wraps.
 */
@Composable
private fun QuickTile(label: String, icon: String, sel: Boolean, mod: Modifier, onClick: () -> Unit) {
    // One shape is shared by the clip, the background and the border, so all three have the same
    // rounded corners.
    val sh = Look.shape(16f)
    val fg = if (sel) Color.Black else Color.White
    Column(
        modifier = mod
            .heightIn(min = 72.dp)
            .clip(sh)
            .background(
                if (sel) Brush.verticalGradient(
                    listOf(Pal.accent, Pal.accent.copy(alpha = 0.82f))
                )
                else SolidColor(Color.White.copy(alpha = 0.07f)),
                sh
            )
            .border(1.dp, Color.White.copy(alpha = if (sel) 0f else 0.08f), sh)
            .clickable { Fx.haptic("light"); onClick() }
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 22dp icon slot keeps labels on the same baseline across tiles, whatever the
        // glyph.
        Box(Modifier.height(22.dp), contentAlignment = Alignment.Center) {
            Ico(icon, 20.dp, fg)
        }
        // Up to two lines, so a longer label can wrap inside a quarter-width tile.
        BodyText(
            label, 10.5f, FontWeight.Bold, fg,
            align = TextAlign.Center, maxLines = 2
        )
    }
}

/** Quick-switch tiles: a caption over two rows of four toggles. */
@Composable
private fun QuickSwitches() {
        // Each triple holds an icon, a label and a property reference that is read for the
        // selected state. The position in the list fixes the tile's place: indices 0 to 3 fill the
        // first row and 4 to 7 the second. The list must keep at least eight entries, and any
        // beyond eight are not shown.
        val tiles = listOf(
            Triple("exclamationmark.shield.fill", "Crash detection", Cfg::crashOn),
            Triple("person.3.fill", "Rider group", Cfg::groupOn),
            Triple("speaker.wave.2.fill", "Speak laps", Cfg::announceLaps),
            Triple("mic.fill", "Voice control", VoiceCfg::control),
            Triple("bolt.slash.fill", "Power saver", PowerSaver::manual),
            Triple("flag.checkered", "Moto mode", MotoRace::on),
            Triple("hand.raised.fill", "Gloves mode", Cfg::glovesMode),
            Triple("speedometer", "Miles per hour", Cfg::useMph),
        )
        // Caption over two rows of four equally weighted tiles.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Caption("QUICK SWITCHES", Modifier.padding(start = 6.dp))
            // Maps a label back to the property it writes. Labels must match the tiles list
            // exactly, and an unmatched label writes nothing. Voice control has no branch here
            // because it goes through voiceToggle. Miles per hour also calls Cfg.applyUnits, so
            // the other unit settings follow the flag.
            fun set(label: String, value: Boolean) {
                when (label) {
                    "Crash detection" -> Cfg.crashOn = value
                    "Rider group" -> Cfg.groupOn = value
                    "Speak laps" -> Cfg.announceLaps = value
                    "Power saver" -> PowerSaver.manual = value
                    "Moto mode" -> MotoRace.on = value
                    "Gloves mode" -> Cfg.glovesMode = value
                    "Miles per hour" -> { Cfg.useMph = value; Cfg.applyUnits() }
                }
            }
            // The context is needed to find the main activity, for the microphone request and the
            // screen-on flag.
            val ctx = LocalContext.current
            // The lambda is remembered per context. It reads VoiceCfg.control when it runs, not
            // when it is captured, so it always flips the current value.
            val voiceToggle: () -> Unit = remember(ctx) { {
                val v = !VoiceCfg.control // voice mic is the one switch that also asks for permission
                // The microphone is asked for only when switching on without permission. The flag
                // is written right after the request call, without checking its outcome here.
                if (v && !VoiceLink.permitted()) { (ctx.findMainActivity())?.askMic() }
                VoiceCfg.control = v
                // Every voice toggle notifies both listeners, in the same order as the other
                // tiles: settingsChanged, then Bus.changed.
                AppCore.settingsChanged(); Bus.changed()
            } }
            // If no main activity is found, only the manual flag flips and the screen-on flag is
            // not applied.
            val powerToggle: () -> Unit = remember(ctx) { { // power saver also flips the live screen lock
                PowerSaver.manual = !PowerSaver.manual
                ctx.findMainActivity()?.applyKeepScreenOn()
                AppCore.settingsChanged(); Bus.changed()
            } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // The selected state comes from the property reference at composition. A click
                // dispatches on the label: the two special tiles run their own toggles, and every
                // other tile writes the opposite of the current value through set, then notifies.
                for (i in 0..3) QuickTile(tiles[i].second, tiles[i].first,
                    tiles[i].third.get(), Modifier.weight(1f)) {
                    if (tiles[i].second == "Voice control") voiceToggle()
                    else if (tiles[i].second == "Power saver") powerToggle()
                    else { set(tiles[i].second, !tiles[i].third.get()); AppCore.settingsChanged(); Bus.changed() }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // The same label dispatch is repeated for the second row, so either special tile
                // works in either row.
                for (i in 4..7) QuickTile(tiles[i].second, tiles[i].first,
                    tiles[i].third.get(), Modifier.weight(1f)) {
                    if (tiles[i].second == "Voice control") voiceToggle()
                    else if (tiles[i].second == "Power saver") powerToggle()
                    else { set(tiles[i].second, !tiles[i].third.get()); AppCore.settingsChanged(); Bus.changed() }
                }
            }
        }
}

// The ride profile strip: a row of one-tap setup cards, with a
// confirmation dialog for the chosen profile.
@Composable
private fun RideProfilesStrip() {
    // Holds the profile waiting for confirmation. Null means no dialog is shown.
    val pending = remember { mutableStateOf<RideProfile?>(null) }
    // activeId lives only in this composition's memory and starts empty whenever the strip enters
    // composition. So the green check marks a profile confirmed during this visit, while the clock
    // marks the stored Cfg.lastRideProfile.
    var activeId by remember { mutableStateOf("") }
    // The tracker is read here only to check whether a session is running when the dialog text is
    // built.
    val tracker = AppCore.tracker

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Caption("ONE-TAP SETUPS", Modifier.padding(start = 6.dp))
        // The cards scroll sideways, and each one is a fixed 138dp wide.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (p in RideProfile.all) {
                // A tap on a card only stages the profile in pending. Nothing changes until the
                // dialog is confirmed.
                Column(
                    modifier = Modifier
                        .width(138.dp)
                        .cardSurface(18f)
                        .clip(Look.shape(18f))
                        .clickable { pending.value = p }
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Icon tile lit with the profile's
                            // color.
                            val tile = p.color
                            Box(
                                Modifier
                                    .size(32.dp)
                                    .background(
                                        Brush.verticalGradient(listOf(tile, tile.copy(alpha = 0.78f))),
                                        RoundedCornerShape(9.dp),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Ico(p.icon, 17.dp, Color.White)
                            }
                        }
                        // The badge: green check once
                        // applied, a clock once it's the
                        // last applied profile.
                        if (Cfg.lastRideProfile == p.id) {
                            // The badge shows only on the card whose id equals the stored last
                            // profile. It is a check when that id was also applied during this
                            // visit, and a clock otherwise.
                            if (activeId == p.id) {
                                Ico("checkmark.circle.fill", 14.dp, Pal.good)
                            } else {
                                Ico("clock.arrow.circlepath", 14.dp, Pal.dim)
                            }
                        }
                    }
                    BodyText(p.name, 14f, FontWeight.ExtraBold, maxLines = 1)
                    BodyText(p.blurb, 11f, FontWeight.Medium, Pal.dim, maxLines = 1)
                }
            }
        }
    }

    // Apply confirmation. The dialog names what it changes
    // and calls out the one real side effect.
    val p = pending.value
    // A profile whose changes list is A and B produces "This switches: A, B.", then the optional
    // session sentence, then "Everything else stays as it is."
    if (p != null) {
        var summary = "This switches: ${p.changes.joinToString(", ")}."
        // The session warning is added only when a session is running and the profile's rideMode
        // differs from the current one. Only a mode change ends a session.
        if (tracker.sessionRunning && p.rideMode != Cfg.rideMode) {
            summary += " The session that's running now is ended and saved."
        }
        summary += " Everything else stays as it is."
        // Confirming applies the profile, records its id for the check badge, plays a haptic and
        // clears pending to close the dialog. Dismissing only clears pending.
        ConfirmDialog(
            title = "Set up for ${p.name.lowercase()}?",
            message = summary,
            confirm = "Set it up",
            destructive = false,
            onConfirm = {
                p.apply()
                activeId = p.id
                Fx.haptic("success")
                pending.value = null
            },
            onDismiss = { pending.value = null },
        )
    }
}

// Reads the currently selected ride profile.
private fun currentProfile(state: androidx.compose.runtime.MutableState<RideProfile>): RideProfile {
    return state.value
}

// Reads the current text held by the strip.
private fun currentText(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// Click handler that makes the given profile the selected one.
private fun onProfileSelected(profile: RideProfile, state: androidx.compose.runtime.MutableState<RideProfile>) {
    state.value = profile
}

/**
 * The state is hoisted: the query comes in as a parameter and every edit, including Clear, goes
 * out through onChange. The caller decides what the text filters.
 */
@Composable internal fun SearchField(query: String, onChange: (String) -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF767680).copy(0.24f), shape).padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Ico("magnifyingglass", 16.dp, Pal.dim)
        Box(Modifier.weight(1f)) {
            // The placeholder is drawn in the same Box beneath the text field and shows only while
            // the query is empty, so the two overlap without shifting the layout.
            if (query.isEmpty()) Text("Search settings", color = Pal.dim, fontSize = 17.sp)
            // singleLine stops Enter from adding a newline to the query.
            BasicTextField(
                value = query, onValueChange = onChange,
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                singleLine = true, cursorBrush = SolidColor(Pal.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Clear appears only when there is text. It sends an empty string through the same
        // onChange callback.
        if (query.isNotEmpty()) {
            Row(Modifier.clip(RoundedCornerShape(10.dp)).clickable { onChange("") }.padding(2.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                Ico("xmark.circle.fill", 16.dp, Pal.dim); BodyText("Clear", 13f, FontWeight.SemiBold, Pal.dim, maxLines = 1)
            }
        }
    }
}

@Composable
private fun SGroupCard(s: SGroup) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Pal.cardBg, RoundedCornerShape(Look.radius(14f).dp))
            .border(1.dp, Pal.cardBorder, RoundedCornerShape(Look.radius(14f).dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        s.items.forEachIndexed { i, it ->
            HomeRow(it)
            if (i < s.items.size - 1) {
                Divider(
                    color = Pal.hairline,
                    thickness = Look.hairline,
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(x = 68.dp)
                )
            }
        }
    }
}

/**
 * One settings row: a coloured icon tile, the title and an optional subtitle, then optional
 * trailing content, an optional value, an optional red count badge and a chevron. A tap anywhere
 * on the row runs item.go.
 */
@Composable
internal fun HomeRow(item: SItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { item.go() }
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(
                    Brush.verticalGradient(listOf(item.color, item.color.copy(alpha = 0.78f))),
                    RoundedCornerShape(Look.radius(9f).dp)
                ),
            contentAlignment = Alignment.Center
        ) { IconOrText(item.icon, 17.dp, Color.White) }

        // Title + subtitle
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            BodyText(item.title, 16f, FontWeight.SemiBold, Color.White, maxLines = 1)
            // An empty subtitle is skipped, so a row without one stays a single line tall.
            if (item.subtitle.isNotEmpty()) {
                BodyText(item.subtitle, 12f, FontWeight.Medium, Pal.dim, maxLines = 1)
            }
        }

        // The trailing content and the value text are independent. When both are set, both render,
        // with the trailing content first.
        item.trailing?.invoke()
        // A null or empty value draws nothing. dotColor tints the value text and falls back to
        // dim.
        item.value?.let { trailing ->
            if (trailing.isNotEmpty()) {
                BodyText(trailing, 14f, FontWeight.SemiBold, item.dotColor ?: Pal.dim, maxLines = 1)
            }
        }

        // The badge shows only for a count above zero. Zero or a negative count hides it.
        if (item.count > 0) {
            Box(
                modifier = Modifier
                    .background(Pal.bad, CircleShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart
            ) { NumText(item.count.toString(), 13f, FontWeight.ExtraBold, Color.White) }
        }

        Ico("chevron.right", 12.dp, Pal.faint)
    }
}

/** Groups and their rows for the settings home list. */
fun settingsGroups(): List<SGroup> {
    // Shared on/off status colour and text for the rows below.
    fun onOffColor(on: Boolean): Color = if (on) Pal.good else Pal.dim
    fun onOff(on: Boolean): String = if (on) "On" else "Off"

    // The row reads Paused only when crash detection is on and the pause flag is set. While
    // detection is off the flag is ignored, and the row reads Off.
    val crashPaused = Cfg.crashOn && CrashPause.pausedUntilRide
    // Emergency info counts as set when any one of the five fields has non-blank text. Fields
    // holding only whitespace don't count.
    val hasEmergency = listOf(
        EmergencyInfo.blood, EmergencyInfo.allergies, EmergencyInfo.conditions,
        EmergencyInfo.meds, EmergencyInfo.notes
    ).any { it.isNotBlank() }
    val riders = AppCore.group.riders.size

    // The positional arguments are id, title, subtitle, search keywords, icon and colour. The id
    // is the key that go() looks up. The keywords are matched only by the search on the home
    // screen. For the group row, group on with 3 riders gives "3 riding" in green, on with none
    // gives "On" in green, and off gives "Off" in dim. Social's badge adds unread chats to
    // incoming requests.
    val safety = listOf(
        SItem("crash", "Crash detection",
            "A text for help if you come off",
            "siren text alert shortcut hit check-in contact safe word cancel fall photo pause sensitivity",
            "exclamationmark.triangle.fill", Sys.red,
            value = if (crashPaused) "Paused" else onOff(Cfg.crashOn),
            count = 0,
            go = settingsGroupsGo(Dest.Crash),
            dotColor = if (crashPaused) Sys.orange else onOffColor(Cfg.crashOn)
        ),
        SItem("emergency", "Emergency info",
            "Blood type, allergies, medical notes",
            "medical blood type allergies medication conditions notes emergency card helper ice",
            "cross.case.fill", Sys.pink,
            value = if (hasEmergency) "Set" else "Not set",
            count = 0,
            go = settingsGroupsGo(Dest.Emergency),
            dotColor = onOffColor(hasEmergency)
        ),
        SItem("weatheralerts", "Weather and fire alerts",
            "Heat, storms, wind and fire danger for where you ride",
            "bushfire fire danger weather alert heat storm wind gust rain forecast warning cfa total fire ban",
            "cloud.bolt.rain.fill", Sys.orange,
            value = null, count = 0,
            go = page("weather")
        ),
        SItem("hardhits", "Fall-risk review", "Where and when you take hard hits",
            "fall risk hard hit g-force bump crash near miss impact tired spots map review safety",
            "waveform.path.ecg", Sys.red, value = null, count = 0, go = page("hardhits")
        ),
        SItem("group", "Rider group", "See and warn your riding mates",
            "nearby riders group code qr mobile signal relay bluetooth legacy range spectator ping lost",
            "person.3.fill", Sys.cyan,
            value = if (Cfg.groupOn && riders > 0) "$riders riding" else onOff(Cfg.groupOn),
            count = 0,
            go = settingsGroupsGo(Dest.Group),
            dotColor = if (Cfg.groupOn && riders > 0) Pal.good else onOffColor(Cfg.groupOn)
        ),
        SItem("social", "Social", "Your profile, friends, chats and the rider feed",
            "social profile follow followers following feed username handle public bio photo avatar search riders friends friend mates buddy add code invite message request online rider card challenge nickname qr chat chats messages text group conversation inbox unread",
            "person.2.fill", Sys.pink,
            value = null,
            count = (AppCore.chats.unreadTotal + AppCore.net.incoming.size),
            go = { Nav.goTab(Nav.SOCIAL) }
        ),
        SItem("coachview", "Coach view", "Watch every rider's laps live",
            "coach trainer parent pits watch spectator lap times riders live table",
            "list.bullet.clipboard.fill", Sys.orange,
            value = null, count = 0,
            go = page("coachview")
        ),
        SItem("convoy", "Convoy mode", "Keep a line of riders together",
            "convoy leader sweep group together stretched regroup follow line trail ride",
            "person.3.sequence.fill", Sys.orange,
            value = null, count = 0,
            go = page("convoy")
        )
    )

    // The first row shows "Ride" or "Laps" from the current mode. Its action navigates through
    // settingsGroupsGo like the other non-page rows.
    val riding = listOf(
        SItem("riding", "Laps and reminders", "Mode, start line, fuel and water nudges",
            "lap ride mode qualifying start line shortest lap minimum fuel break water hot jump g-force trace",
            "stopwatch.fill", Pal.accent,
            value = if (Cfg.rideMode) "Ride" else "Laps",
            count = 0,
            go = settingsGroupsGo(Dest.RidingSettings)
        ),
        SItem("racetools", "Race tools", "Moto mode, shift light, ghost, target",
            "moto race timed laps to go chequered flag shift light ring ghost target lap countdown weather predicted pace",
            "flag.checkered.2.crossed", Sys.red,
            value = when {
                // Moto is checked first, so a set target is hidden while moto mode is on. With
                // moto off and a target of 95 s, the value is "Target " followed by fmtLap(95).
                // With neither, the value is null and none is shown.
                MotoRace.on -> "Moto"
                Cfg.targetLapSeconds > 0.0 -> "Target " + fmtLap(Cfg.targetLapSeconds)
                else -> null
            },
            count = 0,
            go = settingsGroupsGo(Dest.RaceTools),
            dotColor = if (MotoRace.on) Pal.accent else Pal.dim
        ),
        SItem("voice", "Voice and sound", "Lap calls, voice, commands, buzzes",
            "speak laps announcements voice language accent speed rate commands wake word microphone listen haptic buzz top speed",
            "speaker.wave.2.fill", Sys.pink,
            value = when {
                // Mic on outranks spoken laps. Quiet shows only when both are off.
                VoiceCfg.control -> "Mic on"
                Cfg.announceLaps -> "Laps spoken"
                else -> "Quiet"
            },
            count = 0,
            go = page("voice"),
            dotColor = if (VoiceCfg.control) Pal.good else Pal.dim
        ),
        SItem("battery", "Battery saving", "Screen, GPS and power saver",
            "battery power drain screen awake gps accuracy brightness dim power saver glow light graphics",
            "battery.100.bolt", Sys.green,
            value = when {
                // The row reflects PowerSaver.active, while the quick-switch tile flips
                // PowerSaver.manual. An active saver outranks the GPS mode, and a locationMode
                // other than precise or saver reads Standard.
                PowerSaver.active -> "Saver on"
                PowerSaver.locationMode == "precise" -> "Precise GPS"
                PowerSaver.locationMode == "saver" -> "Saver GPS"
                else -> "Standard"
            },
            count = 0,
            go = settingsGroupsGo(Dest.BatterySaving),
            dotColor = if (PowerSaver.active) Pal.good else Pal.dim
        )
    )

    // The speed screen's widgets, counted on the screen the rider is in now; lap-only
    // widgets don't show in ride mode.
    val speedRide = Cfg.rideMode
    // The count uses the widget list for the screen the rider is on now. In ride mode with 5
    // widgets, 2 of them lapOnly, the count is 3. In lap mode all 5 count. The value reads "1 box"
    // only at exactly one, and "boxes" otherwise, including 0.
    val speedCount = SpeedWidget.parse(if (speedRide) Cfg.speedWidgetsRide else Cfg.speedWidgets)
        .count { !(speedRide && it.lapOnly) }

    // Read once here, so the swatch shows the accent as it was when the list was built.
    val accentNow = Pal.accent
    // Only the Appearance row has a trailing swatch, drawn from accentNow as captured above rather
    // than from Pal.accent at draw time.
    val screens = listOf(
        SItem("appearance", "Appearance", "Colours, fonts, gauge, quick looks",
            "theme look colour color accent dark black background font gauge style segments glow corners cards design race dash terrain stealth classic",
            "paintpalette.fill", Sys.purple,
            value = null, count = 0, go = settingsGroupsGo(Dest.Appearance),
            trailing = {
                Box(
                    Modifier
                        .size(14.dp)
                        .background(
                            Brush.verticalGradient(listOf(accentNow, accentNow.copy(alpha = 0.78f))),
                            CircleShape
                        )
                        .border(1.dp, Color.White.copy(alpha = 0.4f), CircleShape)
                )
            }
        ),
        SItem("speedscreen", "Speed screen", "Boxes under the gauge, layouts",
            "widgets boxes layout customise preset leaderboard lap best top speed order fuel tip music dash handlebar landscape mount rotate sideways",
            "rectangle.grid.2x2.fill", Sys.orange,
            value = "$speedCount box" + if (speedCount == 1) "" else "es",
            count = 0,
            go = settingsGroupsGo(Dest.SpeedLayout)
        ),
        SItem("display", "Display and units", "Units, screen size, gloves mode",
            "mph km/h knots m/s feet metres yards fahrenheit celsius gallons litres gloves gauge max screen size safe mode units",
            "ruler.fill", Sys.indigo,
            value = "${Units.speedUnit()}  ·  ${Units.distLabel()}",
            count = 0,
            go = settingsGroupsGo(Dest.DisplaySettings)
        )
    )

    // With no pins the value is null rather than "0", so the row shows nothing.
    val hazards = HazardStore.pins.size
    // The trail row shows "Running" only while trail mode is active. Its dot colour is always
    // good, but it only tints text when that text is present.
    val maps = listOf(
        SItem("hazards", "Hazard pins", "Rocks, holes and sand on the map",
            "hazard pin rocks hole sand mud water warning map mark spot share",
            "mappin.and.ellipse", Sys.orange,
            value = if (hazards > 0) "$hazards" else null,
            count = 0,
            go = page("hazards")
        ),
        SItem("offlinemap", "Offline map", "Works with no signal",
            "no signal map track outline lost rider", "map.circle.fill", Sys.cyan,
            value = null, count = 0,
            go = page("offlinemap")
        ),
        SItem("trail", "Trail mode", "Breadcrumbs and the way back",
            "trail ride breadcrumbs back to start gpx hiking lost", "figure.hiking", Sys.green,
            value = if (TrailMode.active) "Running" else null,
            count = 0,
            go = page("trail"),
            dotColor = Pal.good
        ),
        SItem("accel", "Acceleration test", "0 to 100 launch times",
            "0-100 launch time acceleration drag", "gauge.with.dots.needle.67percent", Sys.yellow,
            value = null, count = 0,
            go = page("accel")
        )
    )

    // The goal rows are read once and used both for the count and for the chip. With 2 of 3 goals
    // met the chip reads "2/3" in the accent colour, and at 3/3 it turns the good colour.
    val goalRows = GoalStore.rows()
    val goalsDone = goalRows.count { it.progress.met }
    val logs = listOf(
        SItem("progress", "Progress charts", "Faster week by week",
            "weeks improvement consistency trend weather conditions graph",
            "chart.xyaxis.line", Sys.green, value = null, count = 0, go = settingsGroupsGo(Dest.Progress)
        ),
        SItem("corners", "Corners and braking", "Every corner, every lap",
            "corner speeds braking points straights top speed analysis",
            "arrow.triangle.turn.up.right.diamond.fill", Sys.orange,
            value = null, count = 0,
            go = page("corners")
        ),
        SItem("lean", "Lean and wheelies", "Lean angle, wheelie timer, records",
            "lean angle wheelie tilt bank sensor calibrate", "bicycle", Sys.cyan,
            value = null, count = 0,
            go = settingsGroupsGo(Dest.Lean)
        ),
        SItem("jumplog", "Jump log", "Every jump, biggest air, records",
            "jumps air time height distance landing log records", "arrow.up.right", Sys.pink,
            value = null, count = 0,
            go = settingsGroupsGo(Dest.JumpLog)
        ),
        SItem("airtime", "Airtime leaderboard", "Biggest jump this week, you and your mates",
            "jump air time leaderboard friends weekly ranking biggest", "trophy.fill", Sys.pink,
            value = null, count = 0,
            go = page("airtime")
        ),
        SItem("coach", "Coaching tips", "Tips from your own laps",
            "coach coaching tips advice improve faster consistency fade weak section ideal lap training",
            "figure.mind.and.body", Sys.mint,
            value = null, count = 0,
            go = page("coach")
        ),
        SItem("records", "Personal records", "Best lap on every track, and more",
            "records pb personal best fastest longest top speed best lap bests trophy",
            "trophy.circle.fill", Sys.yellow,
            value = null, count = 0,
            go = settingsGroupsGo(Dest.Records)
        ),
        SItem("yearreview", "Year in review", "Your year on the dirt, ready to share",
            "year review wrapped summary annual share card stats rides month",
            "calendar.badge.clock", Sys.pink,
            value = null, count = 0,
            go = page("yearreview")
        ),
        SItem("goals", "Weekly goals", "Set a target for the week",
            "goals goal weekly week target challenge rides hours distance km laps lap time streak xp",
            "target", Sys.orange,
            value = null,
            count = 0,
            go = settingsGroupsGo(Dest.Goals),
            // Goals met as a fraction, in the good colour once all are met.
            // Hidden when no goals are set.
            trailing = if (goalRows.isEmpty()) null else ({
                Chip(
                    "$goalsDone/${goalRows.size}",
                    if (goalsDone == goalRows.size) Pal.good else Pal.accent
                )
            })
        ),
        SItem("achievements", "Level and achievements", "XP, streaks, your rider card",
            "xp level badges streak calendar profile card fun stats trophy ruig",
            "trophy.fill", Sys.yellow,
            value = "Lv ${RiderStats.level}", count = 0, go = settingsGroupsGo(Dest.Achievements),
            dotColor = Pal.accent
        )
    )

    // A null estimate gives no value. A fraction of 0.18 shows "18%" with a red dot, and the red
    // applies at or below 0.2, so 0.2 itself is red.
    val estimate = FuelWatch.estimate
    val maintenanceDue = MaintenanceStore.dueCount
    // The active bike is read every time but shown only when there are several: its name
    // uppercased and cut to 12 characters, in its own colour.
    val active = BikeStore.active
    // The linked track's name is the row's value. A null or empty name shows nothing.
    val trackLink = TrackLink.name
    val garage = listOf(
        SItem("bikes", "Bikes", "Hours, fuel and jobs for each bike",
            "bike bikes motorbike garage switch second two add rename colour select which",
            "engine.combustion.fill", Sys.orange, value = null, count = 0, go = settingsGroupsGo(Dest.Bikes),
            trailing = if (!BikeStore.hasSeveral) null else ({
                // Names the active bike, in its colour, when there is more than one.
                Chip(active.name.uppercase().take(12), Color(active.color))
            })
        ),
        SItem("tracks", "Tracks", "Start lines, bests and ghosts",
            "track start line saved rename delete", "flag.2.crossed.fill", Sys.teal,
            value = trackLink, count = 0, go = settingsGroupsGo(Dest.Tracks)
        ),
        SItem("setup", "Bike setup", "Tyre pressures, clickers, notes",
            "suspension sag clickers tyre tire pressure gearing notes",
            "slider.horizontal.3", Sys.blue,
            value = null, count = 0,
            go = page("setup")
        ),
        SItem("fuel", "Fuel log and range", "Tank, fuel use, how far it goes",
            "fuel petrol tank fill litres consumption range low empty average range per tank used per ride economy",
            "fuelpump.fill", Sys.brown,
            value = estimate?.let { "${Math.round(it.fraction * 100)}%" },
            count = 0,
            go = settingsGroupsGo(Dest.Fuel),
            dotColor = if (estimate != null && estimate.fraction <= 0.2) Pal.bad else Pal.dim
        ),
        SItem("maintenance", "Maintenance", "Service jobs and riding hours",
            "service oil filter chain hours km kilometres distance miles maintenance log",
            "wrench.and.screwdriver.fill", Sys.gray,
            value = null, count = 0,
            go = settingsGroupsGo(Dest.Maintenance),
            trailing = if (maintenanceDue == 0) null else ({ Chip("$maintenanceDue DUE", Pal.bad) })
        ),
        SItem("costs", "Costs", "What riding costs you",
            "money fuel parts spend entry fees",
            "dollarsign.circle.fill", Sys.green,
            value = null, count = 0,
            go = page("costs")
        ),
        SItem("mix", "Mix calculator", "Two-stroke oil for any fuel and ratio",
            "premix two stroke 2t oil ratio fuel mix jerry can 32:1 40:1 50:1",
            "drop.fill", Sys.orange,
            value = null, count = 0,
            go = page("mix")
        )
    )

    // Read once per build. The single lockTag lambda is shared by three rows and embedded in the
    // test-mode row's trailing content.
    val locked = TestLock.hasPassword

    // Shown on the testing rows while the testing tools have a password.
    val lockTag: (@Composable () -> Unit)? =
        if (locked) ({
            Ico("lock.fill", 12.dp, Pal.dim)
        }) else null

    // Test mode state is captured at build time for the ON chip.
    val testModeOn = AppCore.tracker.test.testMode

    val testing = listOf(
        SItem(
            "testlock", "Testing lock", "Password for the testing tools",
            "password lock testing passcode protect hide",
            "lock.fill", Sys.gray,
            value = null, count = 0, go = page("testlock"),
            trailing = lockTag
        ),
        SItem(
            "test", "Test mode",
            "A pretend rider",
            "simulated rider fake lap draw paste",
            "testtube.2", Sys.indigo,
            value = null,
            count = 0,
            go = page("testmode"),
            trailing = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The ON chip and the lock icon sit side by side, and either can be missing.
                    // With test mode off and no password, the trailing Row is empty.
                    if (testModeOn) Chip("ON", Pal.accent)
                    lockTag?.invoke()
                }
            }
        ),
        SItem(
            "rides", "Recorded rides",
            "Replay a real ride",
            "replay recording",
            "play.circle.fill", Sys.mint,
            value = null, count = 0, go = page("recordedrides"), trailing = lockTag
        ),
        SItem(
            "replays", "Crash replays",
            "The g-force around hard hits",
            "crash g-force graph",
            "waveform.path.ecg", Sys.pink,
            value = null, count = 0, go = page("crashreplays"), trailing = lockTag
        )
    )

    // Days since the last backup, or -1 when there has never been one.
    val lastBackupAt = Backup.lastAt
    // Whole days by truncating division by 86,400,000 ms. Backed up 36 hours ago gives 1, which
    // reads "Yesterday". A lastAt of 0 or below gives -1, which reads "Never". A time over a day
    // ahead of the clock also comes out negative and reads "Never".
    val daysStale = if (lastBackupAt <= 0) -1 else ((System.currentTimeMillis() - lastBackupAt) / 86_400_000L).toInt()
    val help = listOf(
        SItem("preride", "Pre-ride check", "GPS, battery, crash, fuel, bike",
            "ready checklist before ride check gps battery",
            "checklist", Sys.teal,
            value = null, count = 0,
            go = settingsGroupsGo(Dest.PreRide)
        ),
        SItem("backup", "Backup and restore", "Everything in one file",
            "backup restore export import save file icloud new phone move transfer laptop dashboard web page computer csv",
            "externaldrive.fill.badge.checkmark", Sys.green,
            value = when {
                // The dot turns orange for Never or for more than 30 days. At exactly 30 days it
                // stays dim.
                daysStale < 0 -> "Never"
                daysStale == 0 -> "Today"
                daysStale == 1 -> "Yesterday"
                else -> "$daysStale days ago"
            },
            count = 0,
            go = page("backup"), dotColor = if (daysStale < 0 || daysStale > 30) Sys.orange else Pal.dim
        ),
        SItem("tutorial", "Tutorial", "A quick look around",
            "tour help how to guide intro", "questionmark.circle.fill", Sys.indigo,
            value = null, count = 0,
            go = page("tutorial")
        ),
        SItem("runsetup", "Run setup again", "The first-launch setup",
            "first time wizard onboarding welcome preferences", "wand.and.stars", Sys.teal,
            value = null, count = 0,
            go = { Onboard.startReplay() }
        ),
        SItem("feedback", "Send feedback", "Report a bug or an idea",
            "bug report problem log", "envelope.fill", Sys.blue,
            value = null, count = 0,
            go = page("feedback")
        ),
        SItem("terms", "Terms of service", "Safety, privacy and the fine print",
            "terms tos legal privacy disclaimer agreement liability safety policy", "doc.text.fill", Sys.blue,
            value = null, count = 0,
            go = page("terms")
        ),
        SItem("privacy", "Privacy", "What stays on your phone and what is shared",
            "privacy data location friends chat relay delete secure encrypted shared", "lock.shield.fill", Sys.teal,
            value = null, count = 0,
            go = page("privacy")
        ),
        SItem("changes", "Change log", "What's new", "version what's new updates", "list.bullet.clipboard.fill", Sys.gray,
            value = "beta 9.8", count = 0, go = page("changes")
        ),
        SItem("reset", "Reset app", "Start over",
            "wipe erase clear factory fresh start delete all data",
            "arrow.counterclockwise.circle.fill", Sys.red,
            value = null, count = 0,
            go = page("reset")
        )
    )

    // This order is the display order of the group cards. Because search filters the flattened
    // list, it is also the order of search results.
    return listOf(
        SGroup("Safety", safety),
        SGroup("Riding", riding),
        SGroup("Screens and units", screens),
        SGroup("Maps and tools", maps),
        SGroup("Your riding", logs),
        SGroup("Garage", garage),
        SGroup("Testing", testing),
        SGroup("Help and data", help)
    )
}

// Settings home screen: search field, then either the group cards, a
// "nothing matches" note, or the matching items as one result group.
@Composable
fun SettingsHomeScreen() {
    // Reading AppCore.rev ties this screen to settings revisions. After a change, settingsGroups
    // runs again and the status values are refreshed.
    AppCore.rev
    // The query is remembered across recompositions and lost when the screen leaves composition.
    var query by remember { mutableStateOf("") }
    var taps by remember { mutableIntStateOf(0) }   // header taps; 7 open the secret screen
    // The groups are rebuilt on every composition, so every row's value and count match the
    // current state.
    val groups = settingsGroups()
    val all = groups.flatMap { it.items }
    // Search works on the trimmed, lowercased query. "  Fuel Tank " becomes the words fuel and
    // tank. An item matches only when both appear as substrings of its title, subtitle and
    // keywords, as they do for Fuel log and range. Partial words match too: "sp" matches "speed".
    val q = query.trim().lowercase()
    val results = if (q.isEmpty()) emptyList()
    else {
        // every non-empty search word must appear in the item's text
        val words = q.split(" ").filter { it.isNotEmpty() }
        all.filter { item ->
            val text = (item.title + " " + item.subtitle + " " + item.keywords).lowercase()
            words.all { text.contains(it) }
        }
    }

    // showBack is false because this is the root settings page.
    SettingsPage("Settings", showBack = false) {
        SearchField(query) { query = it }
        // Branches on the trimmed q, not the raw query. A query of only spaces still shows the
        // home layout, while the field keeps the spaces.
        if (q.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                // Each version tap adds one. The seventh resets the counter to 0, plays a success
                // haptic, records the secret in RiderStats and pushes the secret screen. The count
                // lives only as long as this screen stays composed.
                HeaderCard {
                    taps += 1
                    if (taps >= 7) {
                        taps = 0
                        Fx.haptic("success")
                        RiderStats.foundSecret()
                        Nav.push(Dest.Secret)
                    }
                }
                PreRideCheckCard()
                WeeklyGoalsHomeCard()
                QuickSwitches()
                RideProfilesStrip()
                // Every group is drawn in settingsGroups order. GroupCard also draws the single
                // Results group.
                for (g in groups) GroupCard(g)
            }
        } else if (results.isEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Ico("magnifyingglass", 30.dp, Pal.dim)
                // The note echoes the raw query, with its original case and spaces.
                Text("Nothing matches \"$query\"", color = Pal.dim, fontSize = 17.sp)
            }
        } else GroupCard(SGroup("Results", results))
    }
}

/**
 * Lap-only cards (lap timing, cut corners and qualifying) are hidden in ride mode. Mode switches
 * are not applied at once: the tiles stage them in pendingRideState, and the confirmation dialog
 * at the end applies them.
 */
@Composable
internal fun RidingSettingsScreen() {
    AppCore.rev
    val tr = AppCore.tracker
    // The state object itself is handed to RidingModeTiles so it can stage a switch. Null means no
    // switch is pending and no dialog shows.
    val pendingRideState = remember { mutableStateOf<Boolean?>(null) }
    var pendingRide by pendingRideState
    val ride = Cfg.rideMode
    // A start line counts as saved whenever tr.lap.line is not null.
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
            // RidingModeTiles returns composable content, which is invoked straight away with this
            // card's scope as receiver.
            RidingModeTiles(
                ride = ride,
                tr = tr,
                pendingRide = pendingRideState
            )(this)
        }
        // All three cards in this block depend on lap mode: they cover the start line, minimum
        // lap, cut-corner checks and qualifying.
        if (!ride) {
            SCard(
                "Lap timing",
                "Each track remembers its own start line, so you can just ride over it to start " +
                    "timing. A crossing sooner than the shortest lap after the last one doesn't " +
                    "count, which stops GPS wobble at the line making fake laps. Lower it for a tiny loop."
            ) {
                RidingStartLineContent(
                    hasLine = hasLine,
                    tr = tr
                )(this)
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
                SettingsHomeLambda5(this)
                Spacer(Modifier.height(10.dp))
                // Steps the shortest lap by 15 s and shows it in minutes. 45 s minus gives 30 s,
                // shown as "0.5 min". At 15 s, minus stays at 15.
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
            ) { SettingsHomeLambda6(this) }
        }
        SCard(
            "Reminders",
            "Reminders count time spent moving, and speak through the phone or your headset. " +
                "A hot phone gets its own warning."
        ) { SettingsHomeLambda7(this) }
        SCard(
            "Sensors",
            "Jump detection feeds the jump log and the jump box. The g-force trace is what " +
                "crash replays and the landing chart are made from."
        ) { SettingsHomeLambda8(this) }
        // Both links resolve their key through go, so a row with that id runs its own action and
        // an unknown key opens a generic page.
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
        // Reset restores the lap, reminder and sensor defaults, then notifies once. The current
        // mode and the saved start lines are not touched.
        ResetPageButton("laps and reminders") {
            Cfg.qualifying = false; Cfg.qualifyingLaps = 5
            Cfg.minLapSeconds = 45.0
            Cfg.fuelIntervalMin = 0.0; Cfg.breakIntervalMin = 0.0; Cfg.hotDay = false
            Cfg.jumpDetection = true; Cfg.recordGTrace = true
            Cfg.cutCheckMode = 2; Cfg.cutCheckLevel = 1
            AppCore.settingsChanged()
        }
    }

    // The dialog shows while a switch is staged. Confirm passes the staged mode to setRideMode,
    // and dismiss clears the staged value.
    pendingRide?.let { ride ->
        ConfirmDialog(
            "Switch to ${if (ride) "ride" else "lap"} mode?",
            "The session that's running now is ended and saved.",
            "Save this session and switch",
            false,
            onConfirm = { tr.setRideMode(ride) },
            onDismiss = { pendingRide = null }
        )
    }
}

// Moves to a settings page by its index key; keys with no index row open Page(key).
private fun go(key: String) = settingsGroups().flatMap { it.items }.firstOrNull { it.id == key }?.go?.invoke() ?: Nav.push(Dest.Page(key))

// Shortest lap in 15 s steps, never under 15 s; shown in minutes.
private fun minLapStep(d: Int) { Cfg.minLapSeconds = (Cfg.minLapSeconds + d * 15).coerceAtLeast(15.0); AppCore.settingsChanged() }
/**
 * Minutes to two decimals, with trailing zeros and then a bare point removed: 45 s gives "0.75",
 * 90 s gives "1.5", and 60 s gives "1".
 */
private fun minLapText() = "%.2f".format(Cfg.minLapSeconds / 60).trimEnd('0').trimEnd('.')

/**
 * Always uses the hourglass icon and orange. The value lambda is called once per composition to
 * get the shown text.
 */
@Composable
private fun BigStepperRow(title: String, subtitle: String?, onMinus: () -> Unit, onPlus: () -> Unit, value: () -> String) =
    SettingStepper(title, subtitle, "hourglass", Sys.orange, value(), onMinus, onPlus)

/**
 * Like BigStepperRow, but the icon is chosen by the caller and may be null.
 */
@Composable
private fun StepperRow(title: String, subtitle: String?, icon: String? = null, onMinus: () -> Unit, onPlus: () -> Unit, value: () -> String) =
    SettingStepper(title, subtitle, icon, Sys.orange, value(), onMinus, onPlus)

// Seconds as minutes ("4 min") or seconds ("45 s").
internal fun fmtShort(s: Double): String {
    // Whole minutes print as integers: 240 gives "4 min". Other values of 60 s or more go through
    // fmtNum, so 90 becomes fmtNum(1.5) plus " min". Under a minute the seconds are truncated, so
    // 45.7 gives "45 s".
    if (s >= 60 && s % 60 == 0.0) return "${(s / 60).toInt()} min"
    return if (s >= 60) "${fmtNum(s / 60)} min" else "${s.toInt()} s"
}

/**
 * Race tools page. Moto mode state comes from the MotoRace object, and the shift light, ghost,
 * target, countdown and weather logging come from Cfg. Each control writes its value and calls
 * settingsChanged.
 */
@Composable
internal fun RaceToolsScreen() {
    AppCore.rev
    val tr = AppCore.tracker
    val moto = MotoRace
    val target = Cfg.targetLapSeconds

    // The hero subtitle lists only the tools that are active, joined by dots. With moto on and a
    // target set, it reads "Moto <summary>  ·  target <lap>". With none active, the fallback
    // sentence shows.
    val parts = ArrayList<String>()
    if (moto.on) parts.add("Moto ${moto.summary}")
    if (target > 0) parts.add("target ${fmtLap(target)}")
    if (Cfg.shiftOn) parts.add("shift light at ${Units.speed(Cfg.shiftKmh)}")
    // The when covers every Phase, so a new phase would have to be handled here. LAPS_TO_GO says
    // "Last lap" at exactly one lap left.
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
            MotoRaceSettings(moto, motoStatus)
        }
        SCard(
            "Speed screen",
            "The shift-light bar sits above the gauge and fills up as you near your limit, then " +
                "flashes. Use it as a speed limit for the pits or a gear reminder. The ring inside " +
                "the gauge shows how far round the lap you are."
        ) {
            SettingsHomeLambda10(this)
        }
        SCard(
            "Ghost and target",
            "The ghost is your best lap on this track. It shows on the map and as a white dot " +
                "on the ring and the lap bar. With a target set, the Target box (add it on the " +
                "speed screen) shows if you're on pace."
        ) {
            RaceToolsCardContent(target, tr)(this)
        }
        SCard(
            "Start and conditions",
            "The timer button next to Set Start Line on the Laps tab starts the countdown. It " +
                "beeps each second, then the lap timer starts on GO. " +
                "The weather is looked up once per ride from open-meteo.com using your position " +
                "rounded to about 1 km."
        ) {
            // Zero means the countdown is off. Plus from off jumps straight to 5, then climbs by 1
            // up to 30. Minus goes down to 0, which reads off. From 1, minus gives 0 and "off";
            // from 0, plus gives 5.
            Crossfade(Cfg.countdownSecs > 0, animationSpec = tween(260), label = "") { on ->
                StepperRow("Countdown", null, "timer", onMinus = {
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
            // Turns the weather lookup on or off; the card text says the lookup runs once per
            // ride.
            SettingToggle("Record ride conditions", null, "cloud.sun", Pal.track,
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
        // Reset restores moto mode, the shift light, the lap ring, the ghost, the target callout,
        // the countdown and weather logging to fixed defaults, then notifies once.
        ResetPageButton("race tools") {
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

/**
 * A tappable accent value with an up-down chevron, for use as a menu picker. The tap is handed
 * straight to onClick.
 */
@Composable
fun MenuValue(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onClick() }
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        BodyText(text, 17f, FontWeight.Normal, Pal.accent, maxLines = 1)
        Ico("chevron.up.chevron.down", 11.dp, Pal.accent)
    }
}

/**
 * Uses the configuration's dp sizes with the short side first, so portrait and landscape give the
 * same text: 411 by 891 either way reads "<model> · 411 x 891".
 */
fun deviceSummary(ctx: Context): String {
    val cfg = ctx.resources.configuration
    val shortDp = min(cfg.screenWidthDp, cfg.screenHeightDp)
    val longDp = max(cfg.screenWidthDp, cfg.screenHeightDp)
    // Falls back to "Android" when the model string is null.
    val model = Build.MODEL ?: "Android"
    return "$model · $shortDp x $longDp"
}

/* ─────────── display + units ─────────── */

@Composable
fun DisplaySettingsScreen() {
    // Display and units page. Every unit tile ends in units(), which applies the unit flags and
    // then notifies. The preview in the hero card shows the result of the current choices.
    AppCore.rev
    val ctx = LocalContext.current
    // Applies the chosen units and tells the app that settings changed.
    fun units() { Cfg.applyUnits(); AppCore.settingsChanged() }
    // Precedence matters: useMph wins first, then a stored ms or kn value, and anything else,
    // including an empty string, reads as kmh.
    val speedNow = when {
        Cfg.useMph -> "mph"
        Cfg.speedUnitV4 == "ms" || Cfg.speedUnitV4 == "kn" -> Cfg.speedUnitV4
        else -> "kmh"
    }
    // useFeet wins over the stored distance unit. Only "yd" is taken from it, and everything else
    // is metres.
    val distNow = when {
        Cfg.useFeet -> "ft"
        Cfg.distUnitV4 == "yd" -> "yd"
        else -> "m"
    }
    // An empty fuel unit falls back to the older gallons flag: "galUS" when it is set, "L"
    // otherwise.
    val fuelNow = Cfg.fuelUnitV4.ifEmpty { if (Cfg.useGallons) "galUS" else "L" }
    // Fixed sample values are passed through Units, so the preview shows how a speed, a distance,
    // a temperature and a fuel amount look in the chosen units. The fuel amount is formatted to
    // one decimal.
    val preview = Units.speed(62.0) + "  ·  " + Units.dist(120.0) + "  ·  " +
        Units.temp(18.0) + "  ·  " + String.format("%.1f", Units.fuel(4.2)) + " " + Units.fuelLabel()
    SettingsPage("Display and units") {
        StatusHeroCard("ruler.fill", Sys.indigo, "Display and units", preview)
        SCard("Speed", "Units only change what you see and hear. Saved rides, crash texts and group messages stay in km/h and metres. Long distances show in miles with mph, otherwise kilometres.") {
            SpeedUnitTiles(speedNow) { units() }
        }
        SCard("Short distances") {
            DistanceUnitTiles(distNow) { units() }
        }
        SCard("Temperature and fuel") {
            TempFuelUnitTiles(fuelNow) { units() }
        }
        // There are four fixed choices. Only an exact match is marked selected, so a stored value
        // outside the list leaves none selected.
        SCard("Speed gauge", "The top of the gauge. It also sets the top of the colour scale on the map trail.") {
            SegmentedChoice(listOf(60, 100, 140, 180).map { gv ->
                Option(gv.toDouble(), "$gv", selected = Cfg.gaugeMax == gv.toDouble()) { Cfg.gaugeMax = gv.toDouble(); AppCore.settingsChanged() }
            })
        }
        SCard("Screen size", "Auto picks the size from your screen, so a smaller phone gets a smaller gauge, timer and cards than a big one. Pick one yourself if the layout feels too big or too small. The app redraws when you change it.") {
            ScreenSizeTiles(ctx)
        }
        SCard("Riding in gloves", "Makes the main buttons bigger and asks before a reset, so a fat finger can't end your session.") {
            // Read here: this card captures nothing that changes, so it is skipped unless it reads rev.
            AppCore.rev
            ToggleRow("Big buttons", Cfg.glovesMode) { Cfg.glovesMode = it; AppCore.settingsChanged() }
        }
        SCard("Safety net", "Safe mode turns off the rider group, the g-force trace and ride recording. Use it if the app ever misbehaves. Restart the app after changing it.") {
            AppCore.rev
            ToggleRow("Safe mode", Cfg.safeMode) { Cfg.safeMode = it; AppCore.settingsChanged() }
        }
        // Reset clears the stored speed and distance units to empty and their flags, so they fall
        // back to kmh and metres. Fuel is set to L explicitly. units() then applies the change and
        // notifies. The screen size is reset only when it is not already auto, so Look.sizeChanged
        // runs only on a real change.
        ResetPageButton("display and units", onReset = {
            Cfg.speedUnitV4 = ""; Cfg.useMph = false
            Cfg.distUnitV4 = ""; Cfg.useFeet = false
            Cfg.tempF = false
            Cfg.fuelUnitV4 = "L"; Cfg.useGallons = false
            Cfg.gaugeMax = 100.0
            Cfg.glovesMode = false
            Cfg.safeMode = false
            units()
            if (Cfg.screenSizeMode != "auto") { Cfg.screenSizeMode = "auto"; Look.sizeChanged() }
        })
    }
}
