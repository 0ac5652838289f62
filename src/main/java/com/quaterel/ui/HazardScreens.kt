/*
 * Compose screens for hazard pins: a colour-swatch picker for the pin kind, a sheet that drops a
 * new pin at a given point, a sheet that edits, sends or deletes a tapped pin, and a settings page
 * that lists pins and holds the warning and sharing switches. The two sheets keep edits in
 * remembered local state and only write to HazardStore when the user confirms. After each write
 * they call Bus.changed() so other views refresh. Settings switches write Cfg and then call
 * hazardPinsChanged. The settings page reads AppCore.rev so it redraws after any of these changes.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.Core
import com.quaterel.core.Fx
import com.quaterel.core.HazardKind
import com.quaterel.core.HazardPin
import com.quaterel.core.HazardStore
import com.quaterel.core.Units
import com.quaterel.core.metresBetween
import java.text.DateFormat
import java.util.Date
import kotlin.math.max

// =====================================================================
// Hazard pins UI.
//   • kindColor / KindGrid   – kind swatch grid (shared by drop + pin editor)
//   • HazardDropSheet        – "drop a pin here" sheet (Map tab)
//   • HazardPinSheet         – edit / delete / send-to-group for a tapped pin
//   • HazardPinsScreen       – Settings ▸ Hazard pins (list + warn toggles)
// =====================================================================

/** Opaque colour for a hazard kind. */
internal fun kindColor(k: HazardKind.Info): Color = Color(k.color.toInt() or 0xFF000000.toInt())

/** Wrapping grid of kind swatches; the selected one fills its colour. */
@Composable
private fun KindGrid(selected: String, onPick: (String) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(12.dp)) {
        // Each swatch is treated as 96 dp wide plus a 6 dp gap, with 10 dp added to the width. At
        // 360 dp this gives (370 / 102) = 3.6, so 3 columns. At 200 dp it gives 2 columns. At 50
        // dp the result is 0, and max lifts it to 1 so chunked never gets a zero size.
        val cols = max(1, ((maxWidth.value + 10f) / (96f + 6f)).toInt())
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked keeps the order of HazardKind.all, and only the last row can be shorter than
            // cols.
            HazardKind.all.chunked(cols).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { k ->
                        val sel = k.id == selected
                        val c = kindColor(k)
                        // An unselected swatch gets a faint white fill, and its icon and label
                        // carry the kind colour instead.
                        val bg = if (sel) c.copy(alpha = 0.75f) else Color.White.copy(alpha = 0.07f)
                        val shape = RoundedCornerShape(14.dp)
                        // clip comes before background and clickable, so the fill and the touch
                        // ripple follow the rounded shape. padding comes last, so the whole cell,
                        // padding included, is tappable.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 74.dp)
                                .clip(shape)
                                .background(bg, shape)
                                .clickable { onPick(k.id); Fx.haptic("light") }
                                .padding(6.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Ico(k.icon, 20.dp, color = if (sel) Color.White else c)
                            BodyText(k.name, 12f, FontWeight.Bold, if (sel) Color.White else Pal.dim,
                                align = TextAlign.Center, maxLines = 2)
                        }
                    }
                    // Empty weighted boxes pad a short last row so its swatches keep the same
                    // width as full rows. For example, 7 kinds in 3 columns leave 1 swatch and 2
                    // fillers in the last row.
                    repeat(cols - rowItems.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}

// =====================================================================
// DropSheet — kind + optional note, dropped at the given point.
// =====================================================================
@Composable
fun HazardDropSheet(lat: Double?, lon: Double?, onDone: () -> Unit) {
    // Not keyed, so the chosen kind and note survive recomposition only while this sheet stays in
    // the composition. Each new sheet starts from "rocks" and an empty note.
    var kind by remember { mutableStateOf("rocks") }
    var note by remember { mutableStateOf("") }
    Sheet("Drop a hazard pin", onDone) {
        SCard("What's here?") {
            KindGrid(selected = kind) { k -> kind = k }
        }
        SCard("Note (optional)") {
            CaptionedField("Note", note, "e.g. blind corner", KeyboardType.Text) { note = it }
        }
        // The button is disabled without a position, and the click handler checks again before
        // adding. Bus.changed() and onDone() run either way, so the sheet always closes.
        BigButton(
            "Drop the pin", Pal.accent, enabled = lat != null && lon != null, icon = "mappin.and.ellipse",
            onClick = {
                if (lat != null && lon != null) HazardStore.add(lat, lon, kind, note.trim())
                Bus.changed()
                onDone()
            },
        )
        // Cfg.hazardShare is read at composition, so this hint reflects the setting when the sheet
        // was drawn.
        BodyText(
            if (Cfg.hazardShare) "The pin is sent to your rider group too, if it's on." else
                "Pins aren't sent to the group automatically (change it in Settings > Hazard pins).",
            12f, FontWeight.Medium, Pal.dim, Modifier.padding(horizontal = 6.dp),
        )
    }
}

// =====================================================================
// PinSheet — tapped pin: edit kind/note, send to group, delete.
// =====================================================================
@Composable
fun HazardPinSheet(pin: HazardPin, lat: Double?, lon: Double?, onDone: () -> Unit) {
    // Local copy so edits via the grid/note update the card live; persisted on Done.
    var kind by remember(pin.id) { mutableStateOf(pin.kind) }
    // Keyed on pin.id, so opening the sheet for another pin resets kind, note and the sent message
    // instead of carrying over the old edits.
    var note by remember(pin.id) { mutableStateOf(pin.note) }
    var sentText by remember(pin.id) { mutableStateOf("") }
    val info = HazardKind.info(kind)
    // The subtitle is built from the stored pin's note, author, creation date and distance, joined
    // with spaced dots. Only the hero icon, colour and title follow the edited kind.
    val parts = buildList {
        if (pin.note.isNotEmpty()) add(pin.note)
        add(if (pin.by == null) "Your pin" else "From ${pin.by}")
        add(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(pin.createdMs)))
        // The distance is added only when the caller passes a current position.
        if (lat != null && lon != null) add(Units.dist(metresBetween(lat, lon, pin.lat, pin.lon)) + " away")
    }.joinToString("  ·  ")

    // Both Done and Send use this, so a pin sent to the group carries the unsaved kind and trimmed
    // note edits.
    fun current() = pin.copy(kind = kind, note = note.trim())

    // Data-class equality skips the store update when nothing changed, for example when a note
    // differs only by surrounding spaces. Bus.changed() still runs.
    Sheet("Hazard pin", onDone, null, "Done", onDone = {
        val cur = current()
        if (cur != pin) HazardStore.update(cur)
        Bus.changed()
        onDone()
    }) {
        StatusHeroCard(info.icon, kindColor(info), info.name, parts)
        SCard("Change it") {
            KindGrid(selected = kind) { k -> kind = k }
            CaptionedField("Note", note, "Optional note", KeyboardType.Text) { note = it }
        }
        SCard {
            SettingButton("Send to my riding group",
                "Tell the riders you're paired with, right now.",
                "paperplane.fill", Pal.accent) {
                // This sends the edited copy without saving it, so the group can see a kind or
                // note that the local store does not yet hold.
                AppCore.group.sendPin(current())
                sentText = "Sent to your group."
                Fx.haptic("success")
            }
            if (sentText.isNotEmpty()) BodyText(sentText, 12f, FontWeight.SemiBold, Pal.green,
                Modifier.padding(start = 46.dp))
            Spacer(Modifier.height(8.dp))
            SettingButton("Delete this pin", "Removes it from your map and everyone's.",
                "trash", Pal.red) {
                // Delete closes the sheet through onDone directly, bypassing the Done handler, so
                // pending edits are not written for a removed pin.
                HazardStore.remove(pin.id)
                Bus.changed()
                Fx.haptic("heavy")
                onDone()
            }
        }
    }
}

// =====================================================================
// Settings ▸ Hazard pins
// =====================================================================
@Composable
fun HazardPinsScreen() {
    // The value itself is unused. Reading it subscribes this composable to the revision counter.
    AppCore.rev // read so the page recomposes after changes
    var confirmClear by remember { mutableStateOf(false) }
    var shareText by remember { mutableStateOf("") }
    val pins = HazardStore.pins
    val group = AppCore.group
    // When the group has no own position, myLat or myLon is null and the list rows leave out
    // distances.
    val myLat = group.myLat
    val myLon = group.myLon
    SettingsPage("Hazard pins") {
        StatusHeroCard(
            "mappin.and.ellipse", Sys.orange,
            if (pins.isEmpty()) "No hazard pins yet"
            else "${pins.size} hazard pin${if (pins.size == 1) "" else "s"}",
            "Tap the orange pin button on the Map tab to mark rocks, holes, sand or anything else. QuateRel warns you as you ride towards one.",
        )
        SCard("Warnings",
            "You're warned about 4 seconds before you reach a pin that's in the direction you're riding (at least 25 m), once every 90 seconds per pin. Nothing happens below about ${Units.speed(8.0)}.") {
            SettingToggle("Warn me about nearby hazards",
                "Speaks an alert when you ride towards one (if the heart is on, the phone vibrates too).",
                on = Cfg.hazardWarn) {
                Cfg.hazardWarn = it
                // The setting is saved before the change is broadcast, so listeners read the new
                // value.
                hazardPinsChanged()
            }
            SettingToggle("Share pins with my group",
                "Quietly tell your paired riders about new pins, so they see them on their map too.",
                on = Cfg.hazardShare) {
                Cfg.hazardShare = it
                hazardPinsChanged()
            }
        }
        SCard("Pins") {
            if (pins.isEmpty()) {
                BodyText("Nothing marked yet. Drop a pin on the Map tab when you spot something worth flagging.",
                    14f, FontWeight.Medium, Pal.mute, Modifier.padding(horizontal = 6.dp))
            } else {
                pins.forEachIndexed { i, pin ->
                    val k = HazardKind.info(pin.kind)
                    val dist = if (myLat != null && myLon != null)
                        "  ·  " + Units.dist(metresBetween(myLat, myLon, pin.lat, pin.lon)) + " away" else ""
                    // With note "gravel", no author and a known position, the row reads "gravel  ·
                    // Your pin  ·  <distance> away".
                    val sub = (if (pin.note.isNotEmpty()) pin.note + "  ·  " else "") +
                        (if (pin.by == null) "Your pin" else "From ${pin.by}") + dist
                    MenuRow(k.icon) {
                        Column(Modifier.fillMaxWidth()) {
                            BodyText(k.name, 15f, FontWeight.Bold)
                            Spacer(Modifier.height(2.dp))
                            BodyText(sub, 13f, FontWeight.Medium, Pal.mute)
                        }
                    }
                    // The index is used only to put dividers between rows, so none follows the
                    // last one.
                    if (i != pins.size - 1) SDivider()
                }
            }
        }
        if (pins.isNotEmpty()) {
            // An empty shareText becomes null, so the card shows no footer until a send has
            // happened.
            SCard(null, shareText.ifEmpty { null }) {
                SettingButton("Send all pins to my riding group",
                    "Tell your paired riders about every pin right now.", "paperplane.fill") {
                    // Sent 250 ms apart. The count is read from the store after queueing, so it is
                    // the number of pins queued.
                    HazardStore.pins.forEachIndexed { i, p -> Core.later(i * 250L) { AppCore.group.sendPin(p) } }
                    shareText = "Sent ${HazardStore.pins.size} pin(s) to your group."
                    Fx.haptic("success")
                }
                SDivider()
                SettingButton("Delete all pins", "Removes every pin from your map and everyone's.",
                    "trash", Pal.red) { confirmClear = true }
            }
        }
        // Reset turns warning, speech and sharing back on, then persists and broadcasts like the
        // individual switches.
        ResetPageButton("hazard warnings", onReset = {
            Cfg.hazardWarn = true; Cfg.hazardSpeak = true; Cfg.hazardShare = true
            hazardPinsChanged()
        })
    }
    // The dialog sits outside SettingsPage and appears whenever confirmClear is true. Dismissing
    // it clears the flag.
    if (confirmClear) {
        ConfirmDialog(
            "Delete every hazard pin?",
            "", "Delete all", destructive = true, onConfirm = {
                HazardStore.removeAll()
                Bus.changed()
            }, onDismiss = { confirmClear = false },
        )
    }
}

/**
 * Shared by the switches and the reset button so that every settings change is both saved and
 * announced.
 */
internal fun hazardPinsChanged() { AppCore.settingsChanged(); Bus.changed() }
