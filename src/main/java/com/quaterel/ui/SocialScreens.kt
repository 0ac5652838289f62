/*
 * Compose screens for the social side: the feed, making and editing a profile, your own profile,
 * another rider's profile, follow lists, rider search and the blocked list. Most screens keep
 * their own remembered state and fetch from SocialApi or ProfileStore, either in a LaunchedEffect
 * or in a coroutine launched from a button. Each result or error text goes back into that state,
 * so the page recomposes. Screens move between each other by pushing page names such as
 * "profile:<handle>" onto Nav. Making and editing a profile share ProfileForm and profileFields;
 * ProfileHeader, ProfileStats, ProfileRides and RiderRows draw the data.
 */
package com.quaterel.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quaterel.app.MiniRider
import com.quaterel.app.ProfileStore
import com.quaterel.app.PublicProfile
import com.quaterel.app.PublicStats
import com.quaterel.app.SharedRide
import com.quaterel.app.SocialApi
import com.quaterel.core.Moderation
import com.quaterel.core.Units
import com.quaterel.core.fmtDuration
import com.quaterel.core.fmtLap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Cloud profile screens: make/edit your profile, your profile, a rider's profile, follow lists,
// rider search, the feed and blocked profiles.

/** A labelled one-line field of the profile form. */
@Composable
fun ProfileField(title: String, placeholder: String, value: String, keyboard: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) =
    SRow {
        // The title has a fixed 118 dp width, so fields stacked in one card line up, and the text
        // field takes the rest of the row through weight(1f).
        BodyText(title, 15f, FontWeight.SemiBold, modifier = Modifier.width(118.dp))
        PlainField(value, placeholder, Modifier.weight(1f), keyboard = keyboard, onValueChange = onChange)
    }

/** A page frame for a tab root ([onBack] null: no back button) or a pushed page. */
@Composable
fun Page(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) =
    SettingsPage(title, showBack = onBack != null, content = content)

/** One icon of the Social "More" grid, with its word under it. */
class MoreItem(val icon: String, val word: String, val onClick: () -> Unit)

/**
 * Lays the items out in one row with SpaceBetween, so the first and last items sit at the padded
 * edges and the rest are spread evenly between them.
 */
@Composable
fun MoreGrid(vararg items: MoreItem) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        items.forEach {
            // The clip comes before clickable, so the press feedback stays inside the 12 dp
            // rounded shape instead of a plain rectangle.
            Column(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = it.onClick), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                IconTile(it.icon, Pal.accent, 44.dp)
                BodyText(it.word, 11f, FontWeight.Bold, Pal.accent, maxLines = 1)
            }
        }
    }
}

/** A shared ride: who, what (laps at a track or a ride) and when. */
@Composable
fun SharedRideRow(ride: SharedRide) {
    // The avatar and the name are drawn only when ride.rider is non-null; without a rider, only
    // the ride text shows.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        ride.rider?.let { RiderAvatar(it.handle, it.name, it.color, it.hasAvatar, 36.dp) }
        Column(Modifier.weight(1f)) {
            ride.rider?.let { BodyText(it.shownName, 15f, FontWeight.Bold, maxLines = 1) }
            // A ride shows distance and duration; a lap session shows the track, or "Laps" when
            // the track is empty, plus the lap count, and adds the best lap only when bestLap is
            // non-null. For example, track "" with 5 laps and no best lap gives "Laps · 5 laps".
            val what = if (ride.isRide) "Ride  ·  ${Units.longDist(ride.distanceM)}  ·  ${fmtDuration(ride.seconds)}"
                else "${ride.track.ifEmpty { "Laps" }}  ·  ${ride.laps} laps" + (ride.bestLap?.let { "  ·  best ${fmtLap(it)}" } ?: "")
            BodyText(what, 13f, FontWeight.Medium, Pal.dim, maxLines = 1)
            // Air time is formatted with "%.2f" in the default locale, so 1.234 shows as "1.23 s",
            // or "1,23 s" where a comma is the decimal sign; the air part is left out when maxAir
            // is null.
            BodyText("Top ${Units.speed(ride.topKmh)}" + (ride.maxAir?.let { "  ·  air ${"%.2f".format(it)} s" } ?: "") +
                "  ·  ${secondsAgo(ride.created)}", 12f, color = Pal.faint, maxLines = 1)
        }
    }
}

/** Rows of riders; a tap opens the rider's profile. */
@Composable
private fun RiderRows(riders: List<MiniRider>) = riders.forEachIndexed { i, m ->
    if (i > 0) SDivider()
    // A tap pushes "profile:<handle>", the page that RiderProfileScreen shows.
    SRow(Modifier.clickable { Nav.push(Dest.Page("profile:${m.handle}")) }) {
        RiderAvatar(m.handle, m.name, m.color, m.hasAvatar, 40.dp)
        Column(Modifier.weight(1f)) {
            BodyText(m.shownName, 16f, FontWeight.Bold, maxLines = 1)
            // The "#number" part is added only when the rider has a number, so a rider without one
            // shows just "@handle".
            BodyText("@${m.handle}" + (if (m.number.isNotEmpty()) "  ·  #${m.number}" else ""), 12f, FontWeight.Medium, Pal.dim, maxLines = 1)
        }
        Ico("chevron.right", 12.dp, Pal.faint)
    }
}

/**
 * version is handed straight to RiderAvatar; MyProfileView passes ProfileStore.avatarVersion,
 * while RiderProfileScreen leaves the default 0.
 */
@Composable
private fun ProfileHeader(p: PublicProfile, version: Int = 0) {
    Column(Modifier.card(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        RiderAvatar(p.handle, p.name, p.color, p.hasAvatar, 88.dp, version)
        BodyText(p.shownName, 22f, FontWeight.ExtraBold, maxLines = 1)
        // "follows you" is hidden on your own profile even when followsYou is set.
        BodyText("@${p.handle}" + (if (p.followsYou && !p.isMe) "  ·  follows you" else ""), 14f, FontWeight.SemiBold, hexColor(p.color))
        // An empty bike, number or location becomes null and is dropped by listOfNotNull. For
        // example, bike "", number "7" and location "" give the level name, then "#7". The facts
        // line is drawn only when something is left.
        val facts = listOfNotNull(p.stats.levelName, p.bike.ifEmpty { null }, p.number.ifEmpty { null }?.let { "#$it" }, p.location.ifEmpty { null })
        if (facts.isNotEmpty()) BodyText(facts.joinToString("  ·  "), 13f, FontWeight.Medium, Pal.dim)
        if (p.bio.isNotEmpty()) BodyText(p.bio, 14f)
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The two counts are links that push the followers or following list of this same
            // handle.
            BodyText("${p.followers} followers", 14f, FontWeight.Bold, Pal.accent,
                Modifier.clickable { Nav.push(Dest.Page("followers:${p.handle}")) }.padding(6.dp))
            BodyText("${p.following} following", 14f, FontWeight.Bold, Pal.accent,
                Modifier.clickable { Nav.push(Dest.Page("following:${p.handle}")) }.padding(6.dp))
        }
    }
}

/**
 * Shows nothing when the stats are empty; otherwise each null stat is dropped, so only known
 * values get a card.
 */
@Composable
private fun ProfileStats(s: PublicStats) {
    if (s.isEmpty) return
    val cells = listOfNotNull(
        s.level?.let { "LEVEL" to fmtNum(it) }, s.rides?.let { "RIDES" to fmtNum(it) }, s.laps?.let { "LAPS" to fmtNum(it) },
        s.km?.let { "DISTANCE" to Units.longDist(it * 1000) }, s.hours?.let { "HOURS" to fmtNum(it) },
        s.topKmh?.let { "TOP SPEED" to Units.speed(it) }, s.bestAir?.let { "BEST AIR" to "%.2f s".format(it) },
        s.weekStreak?.let { "WEEK STREAK" to fmtNum(it) },
    )
    // The cells go two per row, so 5 cells give rows of 2, 2 and 1. The lone last card gets a
    // weighted Spacer beside it, so it keeps half the width instead of stretching.
    cells.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { (label, value) -> StatCard(label, value, modifier = Modifier.weight(1f)) }
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * A null list hides the whole "Recent rides" card, while an empty list shows the card with a "No
 * rides shared yet." row.
 */
@Composable
private fun ProfileRides(rides: List<SharedRide>?) {
    if (rides == null) return
    SCard("Recent rides") {
        if (rides.isEmpty()) SEmptyRow("flag.checkered", "No rides shared yet.")
        rides.forEachIndexed { i, r ->
            if (i > 0) SDivider()
            Row(Modifier.padding(horizontal = 14.dp, vertical = 11.dp)) { SharedRideRow(r) }
        }
    }
}

/** The form shared by making and editing a profile: photo, fields, colour and sharing. */
@Composable
private fun ColumnScope.ProfileForm(
    photo: Bitmap?, hasAvatar: Boolean, handle: String, name: MutableState<String>, bike: MutableState<String>, number: MutableState<String>,
    location: MutableState<String>, bio: MutableState<String>, color: MutableState<String>, onPhoto: (Bitmap?) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    SCard("Photo") {
        SRow {
            // A newly picked bitmap is previewed as a cropped circle; otherwise the avatar is
            // drawn, with its name falling back to the handle while the name field is empty.
            if (photo != null) Image(photo.asImageBitmap(), null, Modifier.size(56.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            else RiderAvatar(handle, name.value.ifEmpty { handle }, color.value, hasAvatar, 56.dp, ProfileStore.avatarVersion)
            BodyText("Choose photo", 15f, FontWeight.Bold, Pal.accent,
                Modifier.clickable { ctx.findMainActivity()?.pickPhoto { b -> if (b != null) onPhoto(b) } }.padding(8.dp))
            // Remove shows while there is a picked photo or a saved avatar, and reports the
            // removal as onPhoto(null).
            if (photo != null || hasAvatar) BodyText("Remove", 15f, FontWeight.Bold, Pal.bad, Modifier.clickable { onPhoto(null) }.padding(8.dp))
        }
    }
    SCard("About you") { ProfileSetupFields(name, bike, number, location, bio) }
    SCard("Colour") { ProfileColorRow(riderColors, color) }
    // Both sharing toggles are seeded once from ProfileStore; remember keeps their values across
    // recomposition.
    val stats = remember { mutableStateOf(ProfileStore.shareStats) }
    val rides = remember { mutableStateOf(ProfileStore.shareRides) }
    SCard("Sharing", "Riders who follow you see what you share.") { with(ProfileSetupShareToggles(scope, stats, rides)) { Content() } }
}

/**
 * Builds the field map that ProfileStore.create and update receive. Every text value is trimmed,
 * so "  Sam " is sent as "Sam", while color is passed as it is.
 */
private fun profileFields(name: String, bike: String, number: String, location: String, bio: String, color: String) =
    mapOf("name" to name.trim(), "bike" to bike.trim(), "number" to number.trim(), "location" to location.trim(),
        "bio" to bio.trim(), "color" to color)

/** Page "social": make a profile when there is none, else the feed of riders you follow. */
@Composable
fun SocialHomeScreen() {
    // With no profile, the page shows the creation form instead and returns early, so none of the
    // feed state below is created.
    if (!ProfileStore.hasProfile) { ProfileCreate(); return }
    val scope = rememberCoroutineScope()
    var rides by remember { mutableStateOf<List<SharedRide>>(emptyList()) }
    var note by remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf(false) }
    var end by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    // With before null, the loaded page replaces the list; with a time, the older page is
    // appended. end turns true only when a page comes back empty, so a short page still offers
    // "Load more". loaded is set on failure too.
    val load: suspend (Long?) -> Unit = { before ->
        try {
            val got = SocialApi.feed(before)
            rides = if (before == null) got else rides + got
            end = got.isEmpty(); note = ""
        } catch (e: Exception) { note = e.errText("Can't load the feed right now.") }
        loaded = true
    }
    // A Unit key runs the first load once each time the page enters composition.
    LaunchedEffect(Unit) { load(null) }
    val me = ProfileStore.me
    SettingsPage("Rider feed") {
        SCard {
            SNavRow("Your profile", me?.let { "@${it.handle}" }, "person.crop.circle", Pal.accent) { Nav.push(Dest.Page("myprofile")) }
            SDivider()
            SNavRow("Find riders", "Search by name or username", "magnifyingglass", Sys.indigo) { Nav.push(Dest.Page("findriders")) }
        }
        SCard("Feed") {
            // An error note takes priority; the empty hint waits for loaded, so it doesn't flash
            // before the first answer arrives.
            if (note.isNotEmpty()) SEmptyRow("wifi.exclamationmark", note)
            else if (loaded && rides.isEmpty()) SEmptyRow("person.2.wave.2", "Rides from riders you follow show here.")
            rides.forEachIndexed { i, r ->
                if (i > 0) SDivider()
                // A tap opens the rider's profile only when the ride carries a rider.
                Row(Modifier.fillMaxWidth().clickable { r.rider?.let { Nav.push(Dest.Page("profile:${it.handle}")) } }
                    .padding(horizontal = 14.dp, vertical = 11.dp)) { SharedRideRow(r) }
            }
            if (rides.isNotEmpty() && !end) {
                SDivider()
                SettingButton("Load more", icon = null) {
                    // loadingMore blocks a second tap from sending the same page request twice,
                    // and finally clears it even when the load fails or is cancelled.
                    if (!loadingMore) {
                        loadingMore = true
                        // The creation time of the last ride shown is the cursor for the next,
                        // older page.
                        scope.launch { try { load(rides.last().created) } finally { loadingMore = false } }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileCreate() {
    val scope = rememberCoroutineScope()
    val handle = remember { mutableStateOf("") }
    val handleOk = remember { mutableStateOf(false) }
    var handleNote by remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }; val bike = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }; val location = remember { mutableStateOf("") }
    // The colour is kept as a six-digit hex string without "#", starting at "FF6A00".
    val bio = remember { mutableStateOf("") }; val color = remember { mutableStateOf("FF6A00") }
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // The effect is keyed on the handle text, so each edit cancels the running check. The 500 ms
    // delay means only a handle left unchanged that long is sent. The ok flag and the note reset
    // at once, so the button stays off while typing. Handles under 3 characters after trimming are
    // never sent.
    LaunchedEffect(handle.value) {
        handleOk.value = false; handleNote = ""
        val h = handle.value.trim()
        if (h.length < 3) return@LaunchedEffect
        delay(500)
        try {
            val (valid, taken) = SocialApi.checkHandle(h)
            handleOk.value = valid && !taken
            // An invalid handle is reported before a taken one; a handle that is valid and free
            // leaves the note empty, so the card shows no subtitle.
            handleNote = if (!valid) "That username can't be used." else if (taken) "That username is taken." else ""
        } catch (e: Exception) { handleNote = e.errText("Can't check the username right now.") }
    }
    SettingsPage("Rider profile") {
        StatusHeroCard("person.crop.circle.badge.plus", Pal.accent, "Make your rider profile",
            "A username, photo and bike so riders can find and follow you.")
        SCard("Username", handleNote.ifEmpty { null }) { HandleSection(handle, handleOk) }
        ProfileForm(photo, false, handle.value, name, bike, number, location, bio, color) { photo = it }
        if (error.isNotEmpty()) BodyText(error, 13f, FontWeight.SemiBold, Pal.bad)
        // The button works only when the handle was checked free, nothing is running and the bio
        // is at most 160 characters, counted before trimming.
        BigButton(if (busy) "Making it..." else "Make my profile", enabled = handleOk.value && !busy && bio.value.length <= 160) {
            busy = true; error = ""
            scope.launch {
                // The trimmed handle, the trimmed fields and the picked photo, or null, go to
                // ProfileStore.create; any exception becomes the red error text.
                try { ProfileStore.create(handle.value.trim(), profileFields(name.value, bike.value, number.value, location.value, bio.value, color.value), photo) }
                catch (e: Exception) { error = e.errText("Couldn't make your profile.") }
                busy = false
            }
        }
    }
}

/** Page "profileedit": change your public profile. */
@Composable
fun ProfileEditScreen() {
    val me = ProfileStore.me
    val scope = rememberCoroutineScope()
    // The fields are seeded from ProfileStore.me when the page opens; remember keeps the edits
    // across recomposition.
    val name = remember { mutableStateOf(me?.name ?: "") }; val bike = remember { mutableStateOf(me?.bike ?: "") }
    val number = remember { mutableStateOf(me?.number ?: "") }; val location = remember { mutableStateOf(me?.location ?: "") }
    val bio = remember { mutableStateOf(me?.bio ?: "") }; val color = remember { mutableStateOf(me?.color ?: "FF6A00") }
    // first = the photo was changed (second null = removed)
    var photo by remember { mutableStateOf<Pair<Boolean, Bitmap?>>(false to null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    SettingsPage("Edit profile") {
        if (me == null) { SCard { SEmptyRow("person.crop.circle", "Your profile hasn't loaded yet.") }; return@SettingsPage }
        // Once the photo was changed, hasAvatar is passed as false. So after Remove, the form
        // shows the plain avatar and hides Remove until a new photo is picked.
        ProfileForm(photo.second, me.hasAvatar && !photo.first, me.handle, name, bike, number, location, bio, color) { photo = true to it }
        if (error.isNotEmpty()) BodyText(error, 13f, FontWeight.SemiBold, Pal.bad)
        BigButton(if (busy) "Saving..." else "Save", enabled = !busy && bio.value.length <= 160) {
            busy = true; error = ""
            scope.launch {
                try {
                    // The whole pair is sent, so ProfileStore can tell an unchanged photo (false)
                    // from a removed one (true, null) or a new one.
                    ProfileStore.update(profileFields(name.value, bike.value, number.value, location.value, bio.value, color.value), photo)
                    // The page pops only after the update returns; on an exception it stays open
                    // with the error shown.
                    Nav.pop()
                } catch (e: Exception) { error = e.errText("Couldn't save your profile.") }
                busy = false
            }
        }
    }
}

/** Page "myprofile" (inside its page frame): your profile, links and delete. */
@Composable
fun MyProfileView() {
    val scope = rememberCoroutineScope()
    val deleteError = remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    // Refreshes your profile once when the page enters composition.
    LaunchedEffect(Unit) { ProfileStore.refresh() }
    val me = ProfileStore.me
    // hasProfile is checked before me, so a rider without a profile gets a link to the create page
    // instead of an endless spinner.
    if (!ProfileStore.hasProfile) {
        SCard { SNavRow("Make your rider profile", "So riders can find and follow you", "person.crop.circle.badge.plus", Pal.accent) { Nav.push(Dest.Page("social")) } }
        return
    }
    if (me == null) { SCard { SRow { Spinner(); BodyText("Loading your profile...", 14f, color = Pal.dim) } }; return }
    // Passing avatarVersion here lets the header avatar follow ProfileStore's version, which the
    // other screens' headers don't.
    ProfileHeader(me, ProfileStore.avatarVersion)
    ProfileStats(me.stats)
    SCard {
        SNavRow("Edit profile", "Name, photo, bike, colour and sharing", "pencil", Pal.accent) { Nav.push(Dest.Page("profileedit")) }
        SDivider()
        SNavRow("Rider feed", "Rides from riders you follow", "list.bullet", Sys.blue) { Nav.push(Dest.Page("social")) }
        SDivider()
        SNavRow("Find riders", null, "magnifyingglass", Sys.indigo) { Nav.push(Dest.Page("findriders")) }
        SDivider()
        SNavRow("Blocked profiles", null, "hand.raised.fill", Sys.red) { Nav.push(Dest.Page("profileblocks")) }
    }
    ProfileRides(me.rides)
    SCard(null, "Removes your profile, photo and shared rides from the server. Your rides stay on this phone.") {
        SettingButton("Delete my profile", icon = "trash.fill", tint = Pal.bad, destructive = true) { confirm = true }
        if (deleteError.value.isNotEmpty()) { SDivider(); SInfoRow("exclamationmark.triangle.fill", deleteError.value, Pal.bad) }
    }
    if (confirm) ConfirmDialog("Delete your profile?", "This can't be undone.", "Delete", destructive = true,
        onConfirm = { scope.launch { deleteError.value = ""; MyProfileDeleteJob(deleteError).run(); if (!ProfileStore.hasProfile) Nav.pop() } },
        onDismiss = { confirm = false })
}

/** Page "profile:<handle>": a rider's public profile with follow, block and report. */
@Composable
fun RiderProfileScreen(handle: String) {
    val scope = rememberCoroutineScope()
    val profile = remember { mutableStateOf<PublicProfile?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var confirmBlock by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf(false) }
    // Keyed on handle, so opening another rider reloads the profile; a failure sets only the error
    // text.
    LaunchedEffect(handle) {
        try { profile.value = SocialApi.profile(handle) } catch (e: Exception) { error.value = e.errText("Couldn't load @$handle.") }
    }
    val p = profile.value
    // The Block and Report menu appears only once a profile has loaded and it isn't yours.
    SettingsPage("@$handle", trailing = if (p == null || p.isMe) null else { {
        MenuButton(listOf(MenuItem("Block", "hand.raised.fill", true) { confirmBlock = true },
            MenuItem("Report", "exclamationmark.bubble.fill") { report = true }))
    } }) {
        val err = error.value
        // Until the profile arrives, the page shows the load error if there is one, else a
        // spinner, and stops there.
        if (p == null) {
            SCard { if (err != null) SEmptyRow("person.crop.circle.badge.xmark", err) else SRow { Spinner(); BodyText("Loading...", 14f, color = Pal.dim) } }
            return@SettingsPage
        }
        ProfileHeader(p)
        if (p.isMe) BigButton("Edit profile", icon = "pencil") { Nav.push(Dest.Page("profileedit")) }
        else BigButton(if (p.isFollowing) "Following" else if (p.followsYou) "Follow back" else "Follow",
            color = if (p.isFollowing) Pal.card2 else Pal.accent, textColor = if (p.isFollowing) Pal.text else Color.Black,
            enabled = !busy.value) {
            // busy disables the button, and the old error is cleared before followRider gets the
            // profile, error and busy states to update.
            busy.value = true; error.value = null
            scope.launch { followRider(p, profile, error, busy) }
        }
        // With a profile loaded, an error from following or blocking shows in red under the
        // button.
        if (!err.isNullOrEmpty()) BodyText(err, 13f, FontWeight.SemiBold, Pal.bad)
        ProfileStats(p.stats)
        ProfileRides(p.rides)
    }
    if (confirmBlock) ConfirmDialog("Block @$handle?", "You can unblock them later in Blocked profiles.", "Block", destructive = true,
        onConfirm = { scope.launch { blockRider(handle, profile, error) } }, onDismiss = { confirmBlock = false })
    // The report sheet needs the loaded profile, so it opens only while p is non-null.
    if (report && p != null) ProfileReport(p) { report = false }
}

@Composable
private fun ProfileReport(p: PublicProfile, onDismiss: () -> Unit) {
    val reason = remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    // Send is enabled only after a reason is picked. The report is titled with the rider's shown
    // name and handle, and carries the bio, or null when it is empty. A null error from the
    // callback closes the sheet; otherwise its text shows in red.
    Sheet("Report", onDismiss, cancel = "Cancel", done = "Send", enabled = reason.value != null, onDone = {
        Moderation.sendReport("${p.shownName} (@${p.handle})", "", reason.value ?: "", p.bio.ifEmpty { null }, null) { e ->
            if (e == null) onDismiss() else note = e
        }
    }) {
        SCard("Why are you reporting ${p.shownName}?", "Your report goes to the QuateRel developer with their username and profile.") {
            with(ProfileReportReasonsContent(listOf("Spam", "Rude or abusive", "Pretending to be someone else", "Something else"), reason)) { Content() }
        }
        if (note.isNotEmpty()) BodyText(note, 13f, FontWeight.SemiBold, Pal.bad)
    }
}

/** Page "followers:<h>" / "following:<h>": [which] picks the list. */
@Composable
fun FollowListScreen(handle: String, which: String) {
    var riders by remember { mutableStateOf<List<MiniRider>?>(null) }
    var note by remember { mutableStateOf("") }
    // Keyed on both the handle and the list kind, so switching either reloads the list.
    LaunchedEffect(handle, which) {
        // An empty handle gives an empty list at once, without a request.
        if (handle.isEmpty()) { riders = emptyList(); return@LaunchedEffect }
        // On failure the list is set to empty, so the spinner stops, and the note explains why.
        try { riders = SocialApi.list(handle, which) } catch (e: Exception) { note = e.errText("Can't load this list right now."); riders = emptyList() }
    }
    SettingsPage(if (which == "followers") "Followers" else "Following") {
        SCard(if (handle.isEmpty()) null else "@$handle") {
            val list = riders
            // The note is checked first, then null (still loading), then empty, so a failed load
            // shows its error and not "No followers yet."
            when {
                note.isNotEmpty() -> SEmptyRow("wifi.exclamationmark", note)
                list == null -> SRow { Spinner() }
                list.isEmpty() -> SEmptyRow("person.2", if (which == "followers") "No followers yet." else "Not following anyone yet.")
                else -> RiderRows(list)
            }
        }
    }
}

/** Page "findriders" (inside its page frame): search riders by name or username. */
@Composable
fun FindRidersView() {
    var q by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<MiniRider>>(emptyList()) }
    var note by remember { mutableStateOf("") }
    // Keyed on the query, so each keystroke cancels the previous search and the 400 ms delay waits
    // for typing to pause. A leading "@" is stripped, so "@ab" searches "ab"; under two
    // characters, the results and the note are cleared.
    LaunchedEffect(q) {
        val t = q.trim().removePrefix("@")
        if (t.length < 2) { found = emptyList(); note = ""; return@LaunchedEffect }
        delay(400)
        // A successful search with no match sets "No riders found.", which takes the card's first
        // branch.
        try { found = SocialApi.search(t); note = if (found.isEmpty()) "No riders found." else "" }
        catch (e: Exception) { note = e.errText("Can't search right now.") }
    }
    PlainField(q, "Name or @username", Modifier.fillMaxWidth(), autocapitalization = KeyboardCapitalization.None) { q = it }
    SCard {
        if (note.isNotEmpty()) SEmptyRow("magnifyingglass", note)
        else if (found.isEmpty()) SEmptyRow("magnifyingglass", "Type at least two letters.")
        RiderRows(found)
    }
}

/** Page "profileblocks": riders blocked from their profile. */
@Composable
fun BlockedProfilesScreen() {
    val scope = rememberCoroutineScope()
    val loaded = remember { mutableStateOf(false) }
    val riders = remember { mutableStateOf<List<MiniRider>>(emptyList()) }
    var note by remember { mutableStateOf("") }
    // loaded turns true only after the list arrives; on failure it stays false and the note shows
    // above whatever BlockedProfilesContent draws.
    LaunchedEffect(Unit) {
        try { riders.value = SocialApi.blocks(); loaded.value = true }
        catch (e: Exception) { note = e.errText("Can't load your blocked list right now.") }
    }
    SettingsPage("Blocked profiles") {
        SCard(null, "Riders you blocked from their profile. They are never told.") {
            if (note.isNotEmpty()) SEmptyRow("wifi.exclamationmark", note)
            with(BlockedProfilesContent(loaded, riders, scope)) { Content() }
        }
    }
}
