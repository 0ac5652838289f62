/*
 * Compose screens for the garage area: tracks, service jobs, bikes and the fuel log, plus small
 * shared widgets such as a stepper, a fuel gauge and a day picker. The Tracks, Maintenance, Bikes
 * and Fuel screens, and the ride fuel card, read AppCore.rev first and then read lists and totals
 * straight from the stores on every composition instead of remembering them. User edits go from
 * callbacks directly into store setters, update, add and delete calls. Dialogs are driven by
 * remembered nullable state: a non-null value shows the dialog and its onDismiss sets it back to
 * null. Numeric fields keep their own remembered text and write the parsed number back to the
 * store on each keystroke.
 */
package com.quaterel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.AppCore
import com.quaterel.core.Bike
import com.quaterel.core.BikeStore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.FuelFill
import com.quaterel.core.FuelRange
import com.quaterel.core.FuelStore
import com.quaterel.core.FuelWatch
import com.quaterel.core.Fx
import com.quaterel.core.MaintItem
import com.quaterel.core.MaintenanceStore
import com.quaterel.core.RangeUnits
import com.quaterel.core.SessionStore
import com.quaterel.core.Track
import com.quaterel.core.TrackStore
import com.quaterel.core.Units
import com.quaterel.core.fmtHoursLeft
import com.quaterel.core.fmtFuelUsed
import com.quaterel.core.fmtNum
import kotlin.math.abs
import kotlin.math.round

/**
 * Converts litres to the display unit with Units.fuel and adds its label, to one decimal: if
 * Units.fuel gives 12.36 the text is "12.4" followed by the label.
 */
fun fmtFuel(litres: Double): String =
  "%.1f %s".format(Units.fuel(litres), Units.fuelLabel())

// ══════════════════════════════════════════════
// MARK: - Garage
//
// The Garage tab shows the bikes screen.
// ──────────────────────────────────────────────────────────────

@Composable
fun GarageScreen() = BikesScreen()

// ══════════════════════════════════════════════
// MARK: - Tracks
//
// Your riding venues. Current selected track + list + edit/add.
// ──────────────────────────────────────────────────────────────

@Composable
fun TracksScreen() {
  // The value of AppCore.rev is read and discarded; the track, session and tracker reads below are
  // fresh on each composition.
  AppCore.rev
  val tracker = AppCore.tracker
  // While test mode is on, a notice is shown and Delete is left out of the track menu.
  val recording = tracker.test.testMode
  // Null means the name dialog is closed; otherwise the pair is (track id, starting text), where a
  // null id means a new track and a non-null id means renaming that track.
  var dialog by remember { mutableStateOf<Pair<String?, String>?>(null) }
  var deleting by remember { mutableStateOf<Track?>(null) }
  // The track whose action menu is open, set by TrackList through onMenu.
  var menuFor by remember { mutableStateOf<Track?>(null) }
  val tracks = TrackStore.list()
  val activeId = TrackStore.activeId
  val sessions = SessionStore.list()

  SettingsPage("Tracks") {
    StatusHeroCard(
      icon = "flag.2.crossed.fill",
      tint = Sys.teal,
      title = tracker.activeTrackName.ifEmpty { "Tracks" },
      detail = if (tracker.lap.line != null)
        "Start line saved. Ride over it to start timing."
      else
        "No start line yet. Tap Set Start Line on the Laps tab, then ride off.",
    )

    if (recording)
      BodyText("Turn off test mode to switch tracks.", size = 13f, weight = FontWeight.SemiBold,
        color = Pal.accent, modifier = Modifier.padding(horizontal = 6.dp))

    SCard("Your tracks", footer =
      "Each track remembers its own start line, best lap and ghost. Tap a track to ride it.") {
      // TrackList gets the active id, the recording flag and the tracker, and reports which
      // track's menu to open.
      TrackList(tracks = tracks, rides = sessions,
        activeId = activeId, recording = recording, tracker = tracker,
        onMenu = { menuFor = it })
    }

    BigButton("Add a track", icon = "plus") { dialog = null to "" }
  }

  menuFor?.let { t ->
    val items = buildList {
      add("rename" to "Rename")
      // Delete is only offered when more than one track exists and test mode is off, so the last
      // remaining track cannot be deleted from this menu.
      if (tracks.size > 1 && !recording) add("delete" to "Delete")
    }
    // Only two keys exist, so any pick other than "rename" is treated as delete and hands the
    // track to the confirm dialog.
    PickDialog(t.name, items, onPick = { a ->
      if (a == "rename") dialog = t.id to t.name else deleting = t
    }, onDismiss = { menuFor = null })
  }

  // The entered name is trimmed and an empty result is ignored. A rename saves the new name, then
  // calls tracker.trackRenamed(). A new track is added and its returned id is selected at once.
  dialog?.let { (id, name) ->
    InputDialog(
      title = if (id == null) "New track" else "Rename track",
      initial = name, placeholder = "Name",
      confirm = if (id == null) "Add" else "Save",
      onConfirm = { v ->
        val n = v.trim()
        if (n.isNotEmpty()) {
          if (id != null) {
            TrackStore.rename(id, n)
            tracker.trackRenamed()
          } else tracker.selectTrack(TrackStore.add(n).id)
        }
      },
      onDismiss = { dialog = null })
  }

  // Whether the deleted track was active is checked before TrackStore.delete. If it was, the
  // tracker is pointed at whatever TrackStore.activeId is after the delete, then Bus.changed() is
  // called.
  deleting?.let { t ->
    ConfirmDialog("Delete ${t.name}?", "Its start line and ghost go. Rides on it stay in History.",
      confirm = "Delete track", destructive = true,
      onConfirm = { val was = t.id == TrackStore.activeId; TrackStore.delete(t.id); if (was) tracker.selectTrack(TrackStore.activeId); Bus.changed() },
      onDismiss = { deleting = null })
  }
}

// ══════════════════════════════════════════════
// MARK: - Big Service
//   The bike's hours and distance, and the editable service jobs.
// ──────────────────────────────────────────────────────────────

@Composable
fun MaintenanceScreen() {
  // Same discarded read of AppCore.rev as on the Tracks screen.
  AppCore.rev
  var deleting by remember { mutableStateOf<MaintItem?>(null) }

  // flush() runs on every composition, before dueCount and the hour and distance totals are read.
  MaintenanceStore.flush()
  val due = MaintenanceStore.dueCount
  val tone = if (due > 0) Pal.bad else Sys.gray
  val prefix = if (BikeStore.hasSeveral) "${BikeStore.active.name}  ·  " else ""
  // Pluralised by count: 1 gives "1 job due", 3 gives "3 jobs due", and 0 gives "All jobs up to
  // date".
  val headline = if (due > 0) "$due job${if (due == 1) "" else "s"} due" else "All jobs up to date"
  // The bike name prefix only appears with several bikes. totalKm is multiplied by 1000 because
  // Units.longDist is given metres here, as it is for ride distances below.
  val detail = prefix + "%.1f hours  ·  ".format(MaintenanceStore.totalHours) +
    Units.longDist(MaintenanceStore.totalKm * 1000.0) + " on the bike"

  // The two editable hour/km totals, working values synced back to the store.
  var hoursText by remember { mutableStateOf(numText(Math.round(MaintenanceStore.totalHours * 10) / 10.0)) }
  // Both fields are seeded once, rounded to one decimal (12.36 becomes 12.4), and are not
  // re-seeded by later store changes while this screen stays composed. Distance is shown in
  // RangeUnits and converted back to km on input.
  var kmText by remember { mutableStateOf(numText(Math.round(RangeUnits.displayed(MaintenanceStore.totalKm) * 10) / 10.0)) }

  SettingsPage("Maintenance") {
    StatusHeroCard("wrench.and.screwdriver.fill", tone, headline, detail)

    SCard("Hours and distance",
      footer = "Counted while you're moving. If your bike already has hours or " +
        "kilometres on it, type them in here, then mark each job done when you " +
        "last did it. Each job can be counted in hours or in distance.") {
      Column {
        // Each keystroke stores the parsed value at once. Empty or unparseable text stores 0.0
        // while the field keeps what was typed.
        NumInput("HOURS ON THE BIKE", Units.hoursAbbrev, hoursText,
          { hoursText = it; MaintenanceStore.totalHours = parseNum(it) ?: 0.0 })
        NumInput("DISTANCE ON THE BIKE", RangeUnits.label, kmText,
          { kmText = it; MaintenanceStore.totalKm = RangeUnits.km(parseNum(it) ?: 0.0) })
      }
    }

    SCard("Service jobs") {
      // Dividers go between rows only, never before the first job.
      MaintenanceStore.items.forEachIndexed { i, item ->
        if (i > 0) SDivider()
        JobRow(item, onDelete = { deleting = item })
      }
    }

    // A new job is counted in hours, every 10 hours. Its last-done marks are the current totals,
    // so it starts a full interval away from due. intervalKm = null is the same value the Hours
    // choice sets.
    BigButton("Add a job", icon = "plus") {
      MaintenanceStore.add(MaintItem(name = "New job", intervalHours = 10.0,
        lastDoneHours = MaintenanceStore.totalHours, intervalKm = null, lastDoneKm = MaintenanceStore.totalKm))
    }
  }

  // Removal happens in onConfirm. Clearing deleting is left to onDismiss.
  deleting?.let { item ->
    ConfirmDialog("Delete ${item.name}?", "", confirm = "Delete", destructive = true,
      onConfirm = { MaintenanceStore.remove(item.id) }, onDismiss = { deleting = null })
  }
}

/** One editable service job — name, trashcan, counted by, the
 *  interval (hours or distance), how much is left, and "Mark done". */
@Composable
internal fun JobRow(item: MaintItem, onDelete: () -> Unit) {
  // The local name is keyed by item.id, so a row reused for another job picks up that job's name,
  // but a rename of the same job made elsewhere is not shown here.
  var name by remember(item.id) { mutableStateOf(item.name) }
  val byKm = item.byKm

  Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp)) {

    // Name + status + trash.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Box(Modifier.weight(1f)) {
        // Every keystroke saves a copy of the item this row was composed with, with only the name
        // changed.
        BasicTextField(name, { name = it; MaintenanceStore.update(item.copy(name = it)) },
          modifier = Modifier.fillMaxWidth(),
          textStyle = TextStyle(color = Pal.text, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            fontFamily = Look.textFamily(Look.choice)),
          singleLine = true,
          cursorBrush = SolidColor(Pal.accent))
      }
      JobStatus(item)
      TrashButton(30) { onDelete() }
    }

    // Counted by hours or by distance.
    Segmented(listOf("h" to "Hours", "d" to "Distance"), if (byKm) "d" else "h",
      onChange = { v ->
        if (v == "d" && !byKm)
          MaintenanceStore.update(item.copy(intervalKm = item.intervalKm ?: 300.0, lastDoneKm = MaintenanceStore.totalKm))
        else if (v == "h" && byKm)
          MaintenanceStore.update(item.copy(intervalKm = null))
      })

    // The Hours/Distance switch above only acts on a real change. Switching to Distance keeps an
    // existing intervalKm or uses 300 km, and restarts the distance count from the current total.
    // Switching to Hours clears intervalKm. The stepper then edits whichever interval is active.
    if (byKm) {
      // Steps are 50 in the display unit, then converted back to km and clamped to 10..50,000 km.
      // With km shown, 300 goes to 250 or 350. A missing interval is treated as 300 for stepping
      // but shows as 0.
      StepperLine("Every ${fmtNum(round(RangeUnits.displayed(item.intervalKm ?: 0.0)))} ${RangeUnits.label}",
        onMinus = { MaintenanceStore.update(item.copy(intervalKm = maxOf(10.0, RangeUnits.km(RangeUnits.displayed(item.intervalKm ?: 300.0) - 50)))) },
        onPlus = { MaintenanceStore.update(item.copy(intervalKm = minOf(50_000.0, RangeUnits.km(RangeUnits.displayed(item.intervalKm ?: 300.0) + 50)))) })
    } else {
      // Hour intervals step by 1 and are clamped to 1..300.
      StepperLine("Every ${fmtNum(item.intervalHours)} hours",
        onMinus = { MaintenanceStore.update(item.copy(intervalHours = maxOf(1.0, item.intervalHours - 1))) },
        onPlus = { MaintenanceStore.update(item.copy(intervalHours = minOf(300.0, item.intervalHours + 1))) })
    }

    // A job counted in hours keeps its last distance mark.
    Row(modifier = Modifier.clip(RoundedCornerShape(8.dp))
      .clickable { MaintenanceStore.update(item.copy(lastDoneHours = MaintenanceStore.totalHours, lastDoneKm = if (!item.byKm) item.lastDoneKm ?: MaintenanceStore.totalKm else MaintenanceStore.totalKm)); Fx.haptic("success") },
      verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // Tapping this row resets lastDoneHours to the current total hours and plays a success
      // haptic. A distance job also resets lastDoneKm to the current total. An hour job keeps its
      // lastDoneKm, or fills it with the current total if it had none.
      Ico("checkmark.circle.fill", size = 15.dp, color = Pal.accent)
      BodyText("Mark as done now", size = 15f, weight = FontWeight.SemiBold, color = Pal.accent)
    }
  }
}

/**
 * The label takes all the spare width, so the buttons sit at the right end.
 */
@Composable
fun StepperLine(text: String, onMinus: () -> Unit, onPlus: () -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    BodyText(text, size = 15f, weight = FontWeight.Normal, color = Pal.dim, modifier = Modifier.weight(1f))
    StepperButtons(onMinus, onPlus)
  }
}

@Composable
fun StepperButtons(onMinus: () -> Unit, onPlus: () -> Unit) {
  // Two 46 by 32 dp tap targets split by a thin divider. Each tap gives a light haptic before
  // calling its callback.
  Row(modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.10f)),
    verticalAlignment = Alignment.CenterVertically) {
    Box(modifier = Modifier.width(46.dp).height(32.dp).clickable { Fx.haptic("light"); onMinus() }, contentAlignment = Alignment.Center) {
      BodyText("−", 18f, FontWeight.Bold, Pal.text, maxLines = 1)
    }
    Box(modifier = Modifier.width(1.dp).height(18.dp).background(Color.White.copy(alpha = 0.2f)))
    Box(modifier = Modifier.width(46.dp).height(32.dp).clickable { Fx.haptic("light"); onPlus() }, contentAlignment = Alignment.Center) {
      BodyText("+", 18f, FontWeight.Bold, Pal.text, maxLines = 1)
    }
  }
}

/** The overdue / due-soon / on-track chip for one job. */
@Composable
private fun JobStatus(item: MaintItem) {
  // Distance jobs compare km left in km, not display units, so "due soon" means 10 km or less. The
  // shown number is the absolute amount, converted and rounded: left = -23.4 km in km units gives
  // "OVERDUE 23" plus the upper-case label. Exactly 0 left counts as overdue.
  if (item.byKm) {
    val left = MaintenanceStore.kmLeft(item)
    val disp = round(RangeUnits.displayed(abs(left))) // what you SEE for this much distance
    when {
      left <= 0.0 -> Chip("OVERDUE ${fmtNum(disp)} ${RangeUnits.label.uppercase()}", Pal.bad)
      left <= 10.0 -> Chip("DUE SOON", Sys.yellow)
      else -> Chip("${fmtNum(disp)} ${RangeUnits.label.uppercase()} LEFT", Pal.good)
    }
  } else {
    val left = MaintenanceStore.hoursLeft(item)
    // Rounds to one decimal before formatting: 2.46 shows as 2.5.
    fun h(v: Double) = fmtNum(round(v * 10.0) / 10.0)
    when {
      // -left turns an overdue amount into a positive number. Any value from just above 0 up to 1
      // hour shows "DUE SOON".
      left <= 0.0 -> Chip("OVERDUE ${h(-left)} H", Pal.bad)
      left <= 1.0 -> Chip("DUE SOON", Sys.yellow)
      else -> Chip("${h(left)} H LEFT", Pal.good)
    }
  }
}

// ══════════════════════════════════════════════
// MARK: - Bikes
//   The bikes your hours, distance, fuel and service jobs belong
//   to; rides are tagged with the bike you had on.
// ──────────────────────────────────────────────────────────────

@Composable
fun BikesScreen() {
  AppCore.rev
  val tracker = AppCore.tracker
  var deleting by remember { mutableStateOf<Bike?>(null) }

  val current = BikeStore.active
  // While a ride session runs, the hero text says so and BikeList gets locked = true.
  val locked = tracker.sessionRunning
  val rides = SessionStore.list()

  SettingsPage("Bikes") {
    StatusHeroCard("engine.combustion.fill", Color(current.color), current.name.ifEmpty { "Your bike" },
      if (locked) "A ride is running. End it to change bikes."
      else "You're riding this bike. Hours, distance, fuel and service jobs count for it.")

    SCard("Your bikes", footer =
      "Each bike keeps its own riding hours, distance, fuel log, tank size, bike setup " +
      "and service jobs. Every ride is tagged with the bike you had on. Change bikes before you ride.") {
      BikeList(rides = rides, locked = locked, onDelete = { deleting = it })
    }

    // The Add button is disabled once 8 bikes exist.
    BigButton("Add a bike", icon = "plus", enabled = BikeStore.bikes.size < 8) { BikeStore.add() }
  }

  deleting?.let { b ->
    ConfirmDialog("Delete ${b.name}?",
      "Its hours, fuel log and service jobs are deleted. Its rides stay in History.",
      confirm = "Delete bike", destructive = true,
      onConfirm = { BikeStore.delete(b.id) }, onDismiss = { deleting = null })
  }
}

/** A fuel gauge: an E-to-F bar that empties as the tank drains, red when low. */
@Composable
fun FuelGaugeBar(fraction: Double) {
  // The bar width uses the clamped fraction, while the colour uses the raw value: 0.20 or less is
  // red, 0.40 or less is yellow, and above that is green, so 0.3 is yellow.
  val f = fraction.coerceIn(0.0, 1.0).toFloat()
  val tone = if (fraction <= 0.20) Pal.bad else if (fraction <= 0.40) Sys.yellow else Pal.good
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    CapText("E", 10f, FontWeight.ExtraBold, if (fraction <= 0.2) Pal.bad else Pal.dim, 0f)
    Canvas(Modifier.weight(1f).height(12.dp)) {
      val h = size.height
      drawRoundRect(Color.White.copy(alpha = 0.08f), cornerRadius = CornerRadius(h / 2, h / 2))
      // The fill is at least 8 dp wide, so an empty tank still shows a sliver of red.
      val w = maxOf(8.dp.toPx(), size.width * f)
      drawRoundRect(Brush.verticalGradient(listOf(tone, tone.copy(alpha = 0.78f))),
        size = Size(w, h), cornerRadius = CornerRadius(h / 2, h / 2))
      // quarter ticks
      for (i in 1..3) {
        // Ticks sit at 25%, 50% and 75% of the width, each 2 dp wide and centred on its mark.
        val x = size.width * i / 4f
        drawRect(Color.Black.copy(alpha = 0.3f), Offset(x - 1.dp.toPx(), 0f), Size(2.dp.toPx(), h))
      }
    }
    CapText("F", 10f, FontWeight.ExtraBold, Pal.dim, 0f)
  }
}

// ══════════════════════════════════════════════
// MARK: - Fuel
//
// Tank size + an optional manual fuel-rate override, the fill-up
// log (per bike), and the hours-left-of-fuel estimate.
// ──────────────────────────────────────────────────────────────

@Composable
fun FuelScreen() {
  AppCore.rev
  var adding by remember { mutableStateOf(false) }
  // The MutableState object itself is kept because FuelFillList is given it. confirmDelete
  // delegates to the same state, so the confirm dialog below sees what the list sets.
  val deleteState = remember { mutableStateOf<FuelFill?>(null) }
  var confirmDelete by deleteState

  // refresh() runs before estimate is read, so the hero and the gauge use a freshly computed
  // estimate.
  FuelWatch.refresh()
  val est = FuelWatch.estimate

  // Working values for the three inputs, synced back on every keystroke.
  val tankText = remember { mutableStateOf(numText(Math.round(Units.fuel(Cfg.tankLitres) * 10) / 10.0)) }
  // Fields show values in display units to one decimal, and FuelScreenTanks converts back to
  // litres or km.
  val rateText = remember { mutableStateOf(numText(Math.round(Units.fuel(Cfg.fuelManualLph) * 10) / 10.0)) }
  val rangeText = remember { mutableStateOf(numText(Math.round(RangeUnits.displayed(Cfg.fuelRangeKm) * 10) / 10.0)) }

    val heroTitle = est?.let { "%.1f %s left".format(Units.fuel(it.litres), Units.fuelLabel()) } ?: "Fuel log"
    // Distance left is only appended when the estimate has kmLeft; it is multiplied by 1000 for
    // longDist.
    val heroBase = est?.let { e ->
      "About ${fmtHoursLeft(e.hoursLeft)} of riding" + (e.kmLeft?.let { "  ·  ${Units.longDist(it * 1000.0)}" } ?: "")
    } ?: when {
      // Without an estimate, the hint is chosen in order: no tank size first, then no fuel rate
      // available, and otherwise the bike just needs a full-tank fill to start the range.
      Cfg.tankLitres <= 0.0 -> "Type in your tank size below to see how much fuel is left."
      FuelRange.litresPerHour(null) == null -> "Log two full tanks, or type in your fuel use, to see the range."
      else -> "Log a full tank to start the range."
    }
    val heroStatus = if (BikeStore.hasSeveral) "${BikeStore.active.name}: $heroBase" else heroBase

  SettingsPage("Fuel log") {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
      StatusHeroCard("fuelpump.fill", Sys.brown, heroTitle, heroStatus)

      // The fuel gauge — only once there's an estimate to show.
      est?.let { e ->
        Box(Modifier.padding(horizontal = 6.dp)) {
          // The gauge is drawn from the estimate's fraction, so it is absent whenever there is no
          // estimate.
          FuelGaugeBar(e.fraction)
        }
      }
    }

    SCard("Your bike",
      footer = "Fuel use is worked out between full-tank fills, using the riding hours counted in your " +
        "maintenance log. Until you have two full fills, the number you type here is used instead. " +
        "Most 250 to 450 dirt bikes use about 2 to 4 L an hour. " +
        "Your average range per tank is how far a full tank usually takes you. With your tank size, " +
        "QuateRel uses it to estimate the fuel each ride used.") {
      // The three text states are passed in whole, so FuelScreenTanks both reads and updates them.
      FuelScreenTanks(tankText, rateText, rangeText)
    }

    SCard("Totals", content = garageFuelRows)

    RideFuelCard()

    SCard("Fill-ups") {
      // Content() is called inside FuelFillList's scope. The list shares deleteState with the
      // confirm dialog below.
      with(FuelFillList(deleteState)) { Content() }
    }

    BigButton("Add a fill-up", icon = "plus") { adding = true }
  }

  if (adding) AddFuelDialog(onDismiss = { adding = false })

  // After the delete, FuelWatch is refreshed so the estimate drops that fill.
  confirmDelete?.let { f ->
    ConfirmDialog("Delete this fill-up?", "", confirm = "Delete", destructive = true,
      onConfirm = { FuelStore.delete(f.id); FuelWatch.refresh() }, onDismiss = { confirmDelete = null })
  }
}

/** Fuel estimated against each ride's length — last 30 days vs all rides. */
@Composable
private fun RideFuelCard() {
  AppCore.rev
  // Test sessions and rides under 100 m are left out. The rest are sorted newest first for the
  // list below.
  val rides = SessionStore.list().filter { !it.test && it.distanceM >= 100.0 }.sortedByDescending { it.startMs }
  // 30 days in milliseconds: 30 × 24 × 3,600,000 = 2,592,000,000.
  val monthAgo = Clock.now() - 30L * 24 * 3_600_000
  // Rides for which usedLitres gives null are dropped from both sums rather than counted as zero.
  val last30 = rides.filter { it.startMs >= monthAgo }.mapNotNull { FuelRange.usedLitres(it.distanceM) }.sum()
  val all = rides.mapNotNull { FuelRange.usedLitres(it.distanceM) }.sum()

  SCard("Fuel used in rides",
    footer = "An estimate from your tank size and average range per tank, so it's only as good as " +
             "that number. Your fill-ups are the real figure.") {
    // The missing-range case is checked before the no-rides case, so the setup hint wins when both
    // apply.
    if (FuelRange.litresPerKm == null) {
      SEmptyRow("fuelpump", "Type in your tank size and average range per tank above, and every ride gets a fuel estimate.")
    } else if (rides.isEmpty()) {
      SEmptyRow("fuelpump", "No rides saved yet.")
    } else {
      Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.Top) {
        HeroStat("LAST 30 DAYS", fmtFuelUsed(last30), color = Pal.accent, modifier = Modifier.weight(1f))
        HeroStat("ALL RIDES", fmtFuelUsed(all), color = Color.White, modifier = Modifier.weight(1f))
      }
      // Only the 8 newest qualifying rides are listed, while the totals above cover every ride.
      rides.take(8).forEach { r ->
        SDivider()
        // Label fallback: the ride's name, then its track name, then "Ride" or "Session" by
        // isRide.
        val label = r.name.ifEmpty { r.trackName ?: if (r.isRide) "Ride" else "Session" }
        SettingValue(label, "fuelpump.fill", Sys.brown,
          value = "~${fmtFuelUsed(FuelRange.usedLitres(r.distanceM) ?: 0.0)}",
          subtitle = "${fmtDateOnly(r.startMs)}  ·  ${Units.longDist(r.distanceM)}")
      }
    }
  }
}

/** Add a fill-up — litres, optional money, and whether the tank went to the top. */
@Composable
fun AddFuelDialog(onDismiss: () -> Unit) {
  val litres = remember { mutableStateOf("") }
  val cost = remember { mutableStateOf("") }
  val note = remember { mutableStateOf("") }
  val full = remember { mutableStateOf(true) }
  val alsoCost = remember { mutableStateOf(true) }
  val date = remember { mutableStateOf(Clock.now()) }
  val pickingDate = remember { mutableStateOf(false) }

  // Unparseable or empty litres count as 0, and Save stays disabled until the amount is above 0.
  val litresD = parseNum(litres.value) ?: 0.0
  val canSave = litresD > 0.0

  // The save handler is built from the parsed litres, the dismiss callback and the live cost,
  // full-tank, note, date and cost-toggle states.
  Sheet(title = "Add fill-up", onDismiss = onDismiss, cancel = "Cancel", done = "Save", enabled = canSave,
    onDone = GarageScreensCallback(litresD, onDismiss, cost, full, note, date, alsoCost)) {

    SCard(footer =
      "Filling it right up starts a fresh tank for the fuel range, and lets QuateRel work out how much fuel you use.") {
      AddFuelDialogFields(litres, cost, full, alsoCost)
    }

    SCard {
      AddFuelNoteSection(note, pickingDate, date)
    }
  }

  // The day picker opens over the sheet. A pick only replaces the remembered date, and closing it
  // clears pickingDate.
  if (pickingDate.value) {
    DayPickDialog(date.value, onPick = { date.value = it }, onDismiss = { pickingDate.value = false })
  }
}

/** A simple day-only picker (latest 60 days) — enough for dating a fill-up. */
@Composable
fun DayPickDialog(current: Long, onPick: (Long) -> Unit, onDismiss: () -> Unit) {
  val now = Clock.now()
  // 60 entries, each exactly 86,400,000 ms before now, so the time of day is kept. i = 1 gives now
  // minus one day, labelled "Yesterday". Keys are the epoch milliseconds as strings.
  val days = (0 until 60).map { i ->
    val t = now - i * 86_400_000L
    t.toString() to (if (i == 0) "Today" else if (i == 1) "Yesterday" else fmtDateOnly(t))
  }
  // The picked key is turned back into epoch milliseconds with toLong.
  PickDialog("Date", days, onPick = { onPick(it.toLong()) }, onDismiss = onDismiss)
}
