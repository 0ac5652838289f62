/*
 * Compose screens for the rider group: the group settings page with code and QR, the list of
 * connected and lost riders, one lost rider's last position, and the spectator view. Live data
 * comes from AppCore.group, and settings live in Cfg. Controls write Cfg first and then call
 * applyGroupScreen(), which hands off to AppCore.settingsChanged() to put the change to work.
 * Screens read AppCore.rev at the top so they are redrawn when it changes. A lost rider is looked
 * up by id in the lost list, with the connected list used to tell whether they came back.
 */
package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.LostRider
import com.quaterel.core.RiderStatus
import com.quaterel.core.Units
import com.quaterel.core.fmtLap
import com.quaterel.core.metresBetween
import kotlin.math.abs

/** Puts a new or changed group code to work: the relay reconnects on the new topic. */
fun applyGroupCode() = AppCore.group.applyTransports()

/** Applies the group settings just stored in Cfg. */
fun applyGroupScreen() = AppCore.settingsChanged()

/** One square action tile under the group code; [off] dims it. */
@Composable
fun CodeTile(title: String, icon: String, off: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The same shape is used for the clip and the background, so the fill and the click ripple
    // share the rounded corners.
    val shape = Look.shape(14f)
    // An off tile is only dimmed to 40% alpha. It still takes clicks.
    Column(modifier.alpha(if (off) 0.4f else 1f).clip(shape).background(Pal.card2, shape).clickable(onClick = onClick)
        .padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Ico(icon, 20.dp, Pal.accent)
        BodyText(title, 11f, FontWeight.SemiBold, maxLines = 1)
    }
}

/** A connected rider: colour, name, speed, distance, last lap and battery, and a ping button. */
@Composable
fun RiderRow(r: RiderStatus) {
    val group = AppCore.group
    val name = r.name.ifEmpty { "Rider" }
    SRow {
        // The avatar is marked live when the rider's last update is under 6 s old. An update 4 s
        // ago counts as live, and one 7 s ago does not.
        RiderAvatar(r.color, name, 36, Clock.now() - r.updatedMs < 6_000)
        Column(Modifier.weight(1f)) {
            BodyText(name, 16f, FontWeight.SemiBold, maxLines = 1)
            // listOfNotNull drops a missing distance, last lap or battery. The separator then
            // appears only between the parts that exist.
            BodyText(listOfNotNull(Units.speed(r.kmh), group.distanceTo(r)?.let { "${Units.dist(it)} away" },
                r.lastLap?.let { "last ${fmtLap(it)}" }, r.battery?.let { "$it%" }).joinToString("  ·  "), 12.5f, color = Pal.dim)
        }
        SmallButton("Ping", Pal.accent.copy(alpha = 0.2f), Pal.accent) { group.sendPing(r.id, name) }
    }
}

@Composable
fun GroupScreen() {
    AppCore.rev
    val group = AppCore.group
    val ctx = LocalContext.current
    // The draft starts from the stored code and is remembered once. Later changes to Cfg do not
    // overwrite what is being typed.
    val codeDraft = remember { mutableStateOf(Cfg.groupCode) }
    val showQr = remember { mutableStateOf(false) }
    val n = group.riders.size
    // nearestGap gives a name and a gap in seconds, and the sign picks ahead (positive) or behind.
    // A gap of −2.34 is shown as "2.3 s behind".
    val near = group.nearestGap?.let { (who, g) -> "Nearest: $who, ${"%.1f".format(abs(g))} s ${if (g > 0) "ahead" else "behind"}" }
    SettingsPage("Rider group") {
        // Colour order: connected is good, on but not connected is orange, and off is gray. The
        // title pluralises the rider count.
        StatusHeroCard("person.3.fill", if (group.connected) Pal.good else if (Cfg.groupOn) Sys.orange else Sys.gray,
            if (!Cfg.groupOn) "Rider group is off" else if (n > 0) "$n rider${if (n == 1) "" else "s"} connected" else "Rider group is on",
            listOfNotNull(group.getGroupStatus(), near).joinToString("\n"), Cfg.groupOn) { Cfg.groupOn = it; applyGroupScreen() }
        SCard("Group code", "Riders with the same code see each other, wherever they are. Messages are locked with the code.") {
            GroupCodeCard(ctx, codeDraft, showQr)
        }
        SCard("You") {
            SettingField("Your name", "person.fill", Sys.blue, "Rider", Cfg.riderName) { Cfg.riderName = it }
            SDivider()
            SRow(content = groupColourRow)
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp), Arrangement.SpaceBetween) {
                // Swatches are compared with the stored colour ignoring case, and the chosen one
                // gets a 3 dp white ring. A tap stores the hex string and applies the settings.
                riderColors.forEach { hex ->
                    Box(Modifier.size(30.dp).clip(CircleShape).background(hexColor(hex), CircleShape)
                        .border(if (hex.equals(Cfg.riderColor, true)) 3.dp else 0.dp, Color.White, CircleShape)
                        .clickable { Cfg.riderColor = hex; applyGroupScreen() })
                }
            }
        }
        SCard("Sharing and alerts") { with(GroupShareSettings(group)) { Content() } }
        SCard("Watch") { with(GroupPageLinks(group)) { Content() } }
        SCard("Test", "Riders in the group get an orange test alert, so everyone knows what a real one looks like.") {
            // notifyChanged redraws the screen so the ping result row below can appear.
            SettingButton("Send a test alert", null, "bell.fill", Sys.orange) { group.sendTestPing(); AppCore.notifyChanged() }
            if (group.pingResult.isNotEmpty()) { SDivider(); SInfoRow("info.circle.fill", group.pingResult) }
        }
        SCard { GroupLinksCard(AppCore.friends.friends.size, AppCore.chats.unreadTotal) }
    }
    if (showQr.value) {
        val code = Cfg.groupCode
        // The QR image is built from the stored code, not the draft, and is rebuilt only when that
        // code changes.
        val img = remember(code) { GroupQR.image(GroupQR.payload(code)) }
        AlertDialog(
            onDismissRequest = { showQr.value = false },
            confirmButton = { TextButton({ showQr.value = false }) { BodyText("Done", 15f, FontWeight.Bold, Pal.accent) } },
            title = { BodyText("Scan to join", 18f, FontWeight.Bold) },
            text = {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // When no QR image can be made, the dialog shows just the code text.
                    if (img != null) Image(img, "Group QR code", Modifier.size(240.dp))
                    NumText(code, 20f, FontWeight.ExtraBold, Pal.accent)
                }
            },
            containerColor = Pal.solid,
        )
    }
}

/** Connected riders with ping buttons, then the riders who dropped off. */
@Composable
fun RiderListScreen() {
    AppCore.rev
    val group = AppCore.group
    SettingsPage("Riders") {
        // The off notice is added above the lists, and both lists still render underneath it.
        if (!Cfg.groupOn) SCard { SEmptyRow("person.3.fill", "Switch the rider group on to see your riders.") }
        SCard("Connected", "A ping buzzes their phone and tells them who is looking for them.") { RidersContent(group) }
        SCard("Lost riders", "Riders who stopped sending. Tap one to see where they were last.") { LostContent(group) }
    }
}

/** Where a rider who dropped off was last seen. */
@Composable
fun LostRiderScreen(id: String) {
    AppCore.rev
    val group = AppCore.group
    val ctx = LocalContext.current
    // The rider is looked up in the lost list first. A match in the connected list means they came
    // back.
    val r = group.lost.firstOrNull { it.id == id }
    val back = group.riders.firstOrNull { it.id == id }
    // The title tries the lost entry's name, then the connected entry's name, then "Lost rider".
    // An empty name becomes "Rider".
    SettingsPage(r?.name?.ifEmpty { "Rider" } ?: back?.name?.ifEmpty { "Rider" } ?: "Lost rider") {
        if (r == null) StatusHeroCard("checkmark.circle.fill", Pal.good, if (back != null) "Back online" else "Not on the list any more",
            if (back != null) "${back.name.ifEmpty { "This rider" }} is sending again." else "Lost riders are forgotten after three hours.")
        else LostRiderBody(r, ctx)
    }
}

@Composable
private fun LostRiderBody(r: LostRider, ctx: Context) {
    val group = AppCore.group
    val name = r.name.ifEmpty { "Rider" }
    StatusHeroCard("questionmark", Sys.purple, "$name dropped off", "Last seen ${secondsAgo(r.lastSeenMs)}")
    SCard("Last seen") {
        StatRow("Speed", Units.speed(r.kmh))
        SDivider()
        // Heading is cut to whole degrees, with "-" when no course is known.
        StatRow("Heading", r.course?.let { "${it.toInt()}°" } ?: "-")
        SDivider()
        StatRow("Position", "%.5f, %.5f".format(r.lat, r.lon))
        // Distance from you is shown only when both your own latitude and longitude are known.
        group.myLat?.let { la -> group.myLon?.let { lo ->
            SDivider(); StatRow("From you", Units.dist(metresBetween(la, lo, r.lat, r.lon)))
        } }
    }
    SCard {
        SettingButton("Show on map", null, "map.fill", Sys.blue) { Nav.showOnMap(r.lat, r.lon) }
        SDivider()
        SettingButton("Open in maps", null, "mappin.and.ellipse", Sys.green) { openMapsApp(ctx, r.lat, r.lon, name) }
        SDivider()
        SettingButton("Ping $name", "In case they can still hear the group", "bell.fill", Pal.accent) { group.sendPing(r.id, name) }
        // The ping check row appears only once a ping text has been recorded.
        if (group.pingSentText.isNotEmpty()) { SDivider(); SRow { with(RiderPingCheck(group)) { Content() } } }
    }
}

/** Everyone in the group on one screen, with the switch that hides your own position. */
@Composable
fun SpectatorScreen() {
    AppCore.rev
    val group = AppCore.group
    SettingsPage("Spectator view") {
        // Read here: the page lambda captures only the group, so without it the page never redraws.
        AppCore.rev
        StatusHeroCard("binoculars.fill", Sys.purple, if (Cfg.spectator) "Just watching" else "You're sharing too",
            if (Cfg.spectator) "Others can't see you." else "Switch on to watch without sharing your position.",
            Cfg.spectator) { Cfg.spectator = it; applyGroupScreen() }
        SCard("On track") {
            if (group.riders.isEmpty()) SEmptyRow("antenna.radiowaves.left.and.right",
                if (Cfg.groupOn) "No riders connected right now." else "Switch the rider group on first.")
            // Sorted by best lap, fastest first. Riders with no lap sort as Double.MAX_VALUE, so
            // they go last.
            group.riders.sortedBy { it.bestLap ?: Double.MAX_VALUE }.forEachIndexed { i, r ->
                if (i > 0) SDivider()
                RiderRow(r)
            }
        }
    }
}
