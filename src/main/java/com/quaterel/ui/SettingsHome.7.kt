package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Backup
import com.quaterel.core.BikeStore
import com.quaterel.core.Cfg
import com.quaterel.core.CrashPause
import com.quaterel.core.EmergencyInfo
import com.quaterel.core.FuelWatch
import com.quaterel.core.GoalStore
import com.quaterel.core.HazardStore
import com.quaterel.core.MaintenanceStore
import com.quaterel.core.MotoRace
import com.quaterel.core.PowerSaver
import com.quaterel.core.RiderStats
import com.quaterel.core.TestLock
import com.quaterel.core.TrackLink
import com.quaterel.core.TrailMode
import com.quaterel.core.Units
import com.quaterel.core.VoiceCfg
import com.quaterel.core.fmtLap

/** Groups and their rows for the settings home list. */
fun settingsGroups(): List<SGroup> {
    // Shared on/off status colour and text for the rows below.
    fun onOffColor(on: Boolean): Color = if (on) Pal.good else Pal.dim
    fun onOff(on: Boolean): String = if (on) "On" else "Off"

    // Every status in this list is read once, when this function runs. The rows only change when
    // the list is built again. A pause counts only while crash detection is on, and it overrides
    // the plain On/Off in both the value text and the dot colour.
    val crashPaused = Cfg.crashOn && CrashPause.pausedUntilRide
    // Emergency info counts as set when any one of the five fields has visible text. Fields
    // holding only whitespace don't count.
    val hasEmergency = listOf(
        EmergencyInfo.blood, EmergencyInfo.allergies, EmergencyInfo.conditions,
        EmergencyInfo.meds, EmergencyInfo.notes
    ).any { it.isNotBlank() }
    // The row reads "N riding" only when the group feature is on and at least one rider is
    // present. When the feature is off, or on with nobody present, it reads On/Off.
    val riders = AppCore.group.riders.size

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
            go = { Nav.goTab(5) }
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
                // Moto mode takes priority over a target lap. A target is shown only when it is
                // above zero, and otherwise the row has no value.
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
                // Voice control outranks lap announcements. A rider with both on sees "Mic on".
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
                // An active power saver is reported ahead of the GPS mode. Any location mode other
                // than "precise" or "saver" reads as "Standard".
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
    // Picks the widget list for the mode the rider is in, then drops lap-only widgets in ride
    // mode. For example, five ride widgets with two marked lap-only count as 3, shown as "3
    // boxes". A count of 1 reads "1 box", and 0 reads "0 boxes".
    val speedCount = SpeedWidget.parse(if (speedRide) Cfg.speedWidgetsRide else Cfg.speedWidgets)
        .count { !(speedRide && it.lapOnly) }

    // Read once here, so the swatch shows the accent as it was when the list was built.
    val accentNow = Pal.accent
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

    // A count of zero gives no value, so the row shows only its subtitle rather than "0".
    val hazards = HazardStore.pins.size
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

    val goalRows = GoalStore.rows()
    // Gives the numerator for the goals chip. For example, 2 of 3 met shows "2/3" in the accent
    // colour, and 3 of 3 shows it in the good colour.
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

    // These values are read once, so the fuel percentage and its dot come from the same estimate.
    // For example, a fraction of 0.183 shows "18%" with the bad-coloured dot, because the dot
    // turns bad at 0.2 or below. With no estimate, the row has no value and a dim dot.
    val estimate = FuelWatch.estimate
    val maintenanceDue = MaintenanceStore.dueCount
    // The active bike's name is upper-cased and cut to 12 characters for the chip. The chip
    // appears only when there are several bikes.
    val active = BikeStore.active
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

    // The lock state is read once, and the same lock icon is shared by all four testing rows. When
    // no password is set, those rows get no trailing content.
    val locked = TestLock.hasPassword

    // Shown on the testing rows while the testing tools have a password.
    val lockTag: (@Composable () -> Unit)? =
        if (locked) ({
            Icon(Symbol.LOCK, null, tint = Pal.dim, modifier = Modifier.size(12.dp))
        }) else null

    // Read once, so the ON chip reflects test mode as it was when the list was built.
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
                    // The ON chip comes before the lock icon. When test mode is off and there is
                    // no password, the row is empty and draws nothing.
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
    // Whole days are counted with integer division by 86,400,000 ms, so 23 hours ago gives 0
    // ("Today") even across midnight, and 36 hours ago gives 1 ("Yesterday"). A lastAt of zero or
    // below is treated as no backup and maps to -1.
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
                // The -1 case must be tested before the others so a backup that never happened
                // reads "Never". The dot turns orange for "Never" and for anything older than 30
                // days.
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

    // This order is the order the groups appear in on the settings home list.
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
