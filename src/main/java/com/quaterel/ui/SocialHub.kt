/*
 * Builds the social screen as one column of cards, read on each composition from shared objects
 * such as AppCore, ProfileStore and Moderation; only the followed-riders list and its error note
 * are held as local state. On first composition a LaunchedEffect refreshes the profile, fetches
 * who the user follows, pairs each rider with a shared ride taken from the feed or, for up to
 * twelve riders, from their profile, and hands the sorted pairs to FollowedCard. Friend presence
 * comes from live(), which checks the group rider board before the net link, and OnlineCard,
 * FriendsCard and FriendRow all depend on it. Every tap goes through Nav.push with a Dest value,
 * and openChat and the ride group row call ensureThread before pushing a thread.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.app.MiniRider
import com.quaterel.app.ProfileStore
import com.quaterel.app.SharedRide
import com.quaterel.app.SocialApi
import com.quaterel.app.SocialError
import com.quaterel.core.ChatThread
import com.quaterel.core.Friend
import com.quaterel.core.FriendIdentity
import com.quaterel.core.FriendLive
import com.quaterel.core.Moderation
import java.util.HashMap

/** Social hub: you card, quick actions, online friends, chats, friend list
 *  and followed riders. */
@Composable
fun SocialHubScreen() {
    val rev = AppCore.rev
    // Each pair is a followed rider and the ride picked for them, or null when none was found; the
    // list starts empty, so until loading ends FollowedCard shows its not-following message.
    var followed by remember { mutableStateOf<List<Pair<MiniRider, SharedRide?>>>(emptyList()) }
    // An empty note means the last load succeeded; a non-empty note replaces the empty-list
    // message in FollowedCard.
    var feedNote by remember { mutableStateOf("") }

    // Keyed on Unit, so the load runs once each time the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        ProfileStore.refresh()
        val handle = ProfileStore.me?.handle
        // Without a profile or handle nothing is fetched; followed stays empty, and FollowedCard
        // is hidden anyway when hasProfile is false.
        if (!ProfileStore.hasProfile || handle == null) return@LaunchedEffect
        try {
            val following = SocialApi.list(handle, "following")
            // Maps a rider handle to the one ride kept for that rider.
            val latest = HashMap<String, SharedRide>()
            // Rides without a rider handle are skipped, and the first ride the feed lists for a
            // handle wins.
            SocialApi.feed().forEach { ride ->
                val h = ride.rider?.handle ?: return@forEach
                // With a feed of [A1, B1, A2], latest ends as A→A1 and B→B1, and A2 is dropped.
                if (!latest.containsKey(h)) latest[h] = ride
            }
            // Only the first twelve followed riders who have no feed ride get a profile fetch, one
            // call after another; riders beyond twelve keep a null ride.
            following.take(12).forEach { rider ->
                if (!latest.containsKey(rider.handle)) {
                    // a rider whose profile can't be loaded just shows without a ride
                    val ride = try {
                        // The first ride on the profile is used; a null or empty rides list gives
                        // null, so the rider stays without a ride.
                        SocialApi.profile(rider.handle).rides?.firstOrNull()
                    } catch (e: Exception) {
                        null
                    }
                    if (ride != null) {
                        // The ride's rider is replaced with the entry from the following list, so
                        // the row shows the same rider the list holds.
                        latest[rider.handle] = ride.copy(rider = rider)
                    }
                }
            }
            // Sorting on a Boolean puts true first, and the sort is stable, so [A(null), B(ride),
            // C(null)] becomes [B, A, C], keeping the following order within each group.
            followed = following
                .map { it to latest[it.handle] }
                .sortedByDescending { it.second != null }
            // Clears a note left by an earlier failed load.
            feedNote = ""
        } catch (e: Exception) {
            // A SocialError's message is shown as it is, while any other exception, or a null
            // message, gets the generic text; followed keeps whatever it held before.
            feedNote = (e as? SocialError)?.message ?: "Can't load the riders you follow right now."
        }
    }

    Page("Social", null) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            YouCard()
            QuickActions()
            // When moderation turns friends off, one status card replaces the requests, online,
            // chats and friends cards; the followed-riders and More cards still show.
            if (Moderation.friendsOff) {
                StatusHeroCard("hand.raised.fill", Pal.bad, "Friends and chat are off", Moderation.friendsOffText())
            } else {
                // The requests card appears only while at least one incoming request is pending.
                if (AppCore.net.incoming.isNotEmpty()) RequestsCard()
                OnlineCard()
                ChatsCard()
                FriendsCard()
            }
            if (ProfileStore.hasProfile) FollowedCard(followed, feedNote)
            MoreCard()
        }
    }
}

@Composable
private fun YouCard() {
    val me = ProfileStore.me
    // The tap reads me as captured in this composition: with a profile it opens "myprofile",
    // otherwise the "social" page.
    Row(
        Modifier.card().clickable { Nav.push(Dest.Page(if (me != null) "myprofile" else "social")) },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (me != null) {
            RiderAvatar(me.handle, me.name, me.color, me.hasAvatar, 64.dp, ProfileStore.avatarVersion)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                BodyText(me.shownName, size = 21f, weight = FontWeight.ExtraBold, maxLines = 1)
                // The @handle line is shown only when the profile name is not empty.
                if (me.name.isNotEmpty()) {
                    BodyText("@${me.handle}", size = 14f, weight = FontWeight.SemiBold, color = Pal.accent)
                }
                // Follower counts come from the profile, while the friend count is the size of the
                // local friends list.
                BodyText(
                    "${me.followers} followers  ·  ${me.following} following  ·  ${AppCore.friends.friends.size} friends",
                    size = 12f, weight = FontWeight.Medium, color = Pal.dim, maxLines = 1
                )
            }
        } else {
            // With no profile, a tinted circle with a plus icon takes the avatar's place and the
            // text invites the user to make a profile.
            Box(
                Modifier
                    .size(64.dp)
                    .background(Pal.accent.copy(alpha = .15f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Ico("person.crop.circle.badge.plus", size = 30.dp, color = Pal.accent)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                BodyText("Make your rider profile", size = 19f, weight = FontWeight.ExtraBold)
                BodyText(
                    "A username, photo and bike so riders can find and follow you, and your friends see who you are.",
                    size = 13f, weight = FontWeight.Medium, color = Pal.dim
                )
            }
        }
        Ico("chevron.right", size = 13.dp, color = Pal.faint)
    }
}

@Composable
private fun QuickActions() {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Each tile takes weight 1f, so the four tiles split the row's width equally.
        Tile("Add friend", "person.badge.plus", Sys.pink, Modifier.weight(1f)) { Nav.push(Dest.Friends) }
        Tile("Find riders", "magnifyingglass", Sys.indigo, Modifier.weight(1f)) { Nav.push(Dest.Page("findriders")) }
        Tile("Rider group", "person.3.fill", Sys.cyan, Modifier.weight(1f)) { Nav.push(Dest.Group) }
        Tile("Airtime", "trophy.fill", Sys.orange, Modifier.weight(1f)) { Nav.push(Dest.Page("airtime")) }
    }
}

@Composable
private fun Tile(label: String, icon: String, tint: Color, modifier: Modifier, onClick: () -> Unit) {
    // cardSurface and clickable come before padding, so the 12 dp inner padding lies inside the
    // tappable surface.
    Column(
        modifier.cardSurface().clickable { onClick() }.padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        IconTile(icon, tint, 40.dp)
        BodyText(
            label, size = 12f, weight = FontWeight.Bold,
            align = TextAlign.Center,
            maxLines = 1
        )
    }
}

@Composable
private fun RequestsCard() {
    SCard(
        title = "Friend requests",
        subtitle = "They see nothing of yours until you say yes."
    ) {
        val net = AppCore.net
        // Each pending request gets one row, and its buttons pass that same Friend object to
        // decline or accept on AppCore.net.
        net.incoming.forEach { friend ->
            SRow {
                RiderAvatar(null, friend.name, 40, false)
                Column(Modifier.weight(1f)) {
                    BodyText(friend.name, size = 16f, weight = FontWeight.Bold)
                    // The friend code is shown through prettyCode rather than raw.
                    BodyText(FriendIdentity.prettyCode(friend.code) + "  ·  wants to connect",
                        size = 12f, weight = FontWeight.Medium, color = Pal.dim)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The cross declines the request and the tick accepts it.
                    CircleIcon("xmark", "Decline", Color.White.copy(alpha = .08f), Pal.dim) {
                        net.decline(friend)
                    }
                    CircleIcon("checkmark", "Accept", Pal.good.copy(alpha = .18f), Pal.good) {
                        net.accept(friend)
                    }
                }
            }
        }
    }
}

/** Present-right-now = on the rider board or online over the live link. */
private fun live(f: Friend): FriendLive? =
    AppCore.group.riders.firstOrNull { it.id == f.id || it.id == f.riderId }
        ?.let { FriendLive("online", System.currentTimeMillis()) }
        ?: AppCore.net.liveState(f)?.takeIf { it.isOnline }

/** Opens a friend's chat, making sure its thread exists first. */
private fun openChat(f: Friend) {
    // The thread is created first when needed, so the thread screen has one to open.
    AppCore.net.ensureThread(f.id)
    Nav.push(Dest.Thread(f.id))
}

@Composable
private fun OnlineCard() {
    // A user with no friends gets no online section at all, not even the empty message.
    val all = AppCore.friends.friends.toList()
    if (all.isEmpty()) return
    // Only friends with a non-null live() result are kept, most recently seen first.
    val online = all
        .filter { live(it) != null }
        .sortedByDescending { it.lastSeen }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The count is added to the caption only when at least one friend is online.
        Caption(
            if (online.isEmpty()) "ONLINE NOW" else "ONLINE NOW  ·  ${online.size}",
            modifier = Modifier.padding(start = 4.dp)
        )
        if (online.isEmpty()) {
            BodyText(
                "None of your friends are online right now.",
                size = 14f, weight = FontWeight.Medium, color = Pal.dim,
                modifier = Modifier.fillMaxWidth().cardSurface().padding(14.dp)
            )
        } else {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                online.forEach { f ->
                    val ls = live(f)
                    // A null live state counts as not riding; riding is true only when the state's
                    // isRiding is true.
                    val riding = ls?.isRiding == true
                    // Tapping opens a chat only for linked friends; for the others the tap does
                    // nothing.
                    Column(
                        Modifier.width(70.dp).clickable { if (f.linked) openChat(f) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Box {
                            FriendAvatar(f, 54.dp)
                            // The status dot sits at the avatar's bottom-right corner, orange
                            // while riding and green otherwise, with a black ring.
                            Box(
                                Modifier.align(Alignment.BottomEnd).size(14.dp)
                                    .background(if (riding) Sys.orange else Pal.good, androidx.compose.foundation.shape.CircleShape)
                                    .border(2.dp, Color.Black, androidx.compose.foundation.shape.CircleShape)
                            )
                        }
                        BodyText(f.shown, size = 12f, weight = FontWeight.SemiBold, maxLines = 1)
                        BodyText(
                            if (riding) "Riding" else "Online",
                            size = 10f, weight = FontWeight.Bold,
                            color = if (riding) Sys.orange else Pal.good
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatsCard() {
    val chats = AppCore.chats
    // The unread total is added to the title only when it is above zero.
    SCard(
        title = if (chats.unreadTotal > 0) "Chats  ·  ${chats.unreadTotal} unread" else "Chats"
    ) {
        // Ride group thread
        val rid = AppCore.net.rideThreadId()
        // The ride group row appears only while rideThreadId returns an id.
        if (rid != null) {
            val rt = chats.thread(rid)
            // Before any thread exists the preview falls back to a greeting and the unread count
            // to zero.
            ChatRow(
                "dot.radiowaves.left.and.right", Pal.good, "Ride group chat",
                preview = rt?.let { preview(it) } ?: "Say hi to the group",
                unread = chats.thread(rid)?.unread ?: 0, friend = null
            ) {
                // The thread may not exist yet, because rt above can be null, so it is created
                // before navigating.
                AppCore.net.ensureThread(rid)
                Nav.push(Dest.Thread(rid))
            }
            SDivider()
        }
        // Ride threads are left out because they show above, and DMs with no messages are left out
        // too, while empty group threads stay; a thread without a last message sorts as time 0.0,
        // so it falls to the end before the cut to three.
        val recent = chats.threads.filter { it.kind != "ride" && (it.kind != "dm" || it.messages.isNotEmpty()) }
            .sortedByDescending { it.last?.t ?: 0.0 }.take(3)
        if (recent.isEmpty()) {
            SEmptyRow("bubble.left", "No chats yet. Tap a friend to message them.")
        }
        // Dividers go only between rows, never above the first.
        recent.forEachIndexed { i, t ->
            if (i > 0) SDivider()
            // DM rows show the friend's avatar when the thread id matches a friend; group threads
            // get the group icon, and other threads get the single-person icon.
            ChatRow(
                if (t.kind == "group") "person.3.fill" else "person.fill",
                Pal.accent, threadTitle(t), preview(t), t.unread,
                friend = if (t.kind == "dm") AppCore.friends.friend(t.id) else null
            ) { Nav.push(Dest.Thread(t.id)) }
        }
        // A divider always separates the chat rows, or the empty row, from the two links.
        SDivider()
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            LinkButton("All chats", "bubble.left.and.bubble.right", Modifier.weight(1f)) { Nav.push(Dest.Chats) }
            LinkButton("New group", "plus.bubble", Modifier.weight(1f)) { Nav.push(Dest.NewChatGroup) }
        }
    }
}

/**
 * A DM thread's id is the friend id, so the friend's current shown name is used, with the stored
 * title used when no such friend exists.
 */
private fun threadTitle(t: ChatThread): String =
    if (t.kind == "dm") (AppCore.friends.friend(t.id)?.shown ?: t.title) else t.title

/**
 * With a last message "hi": your own gives "You: hi", a DM from the friend gives "hi", and a group
 * message from Sam gives "Sam: hi".
 */
private fun preview(t: ChatThread): String {
    // A thread with no last message returns a fixed placeholder instead of a prefix.
    val last = t.last ?: return "No messages yet"
    val prefix = when {
        // Own messages read "You: ", DMs need no sender, other chats show "Name: ".
        AppCore.chats.isMine(last) -> "You: "
        t.kind == "dm" -> ""
        else -> "${last.name}: "
    }
    return prefix + last.text
}

@Composable
private fun ChatRow(
    icon: String, tint: Color, title: String, preview: String,
    unread: Int, friend: Friend?, onClick: () -> Unit
) {
    SRow(Modifier.clickable { onClick() }) {
        // Rows for a known friend use their avatar; all other rows get a circle tinted with the
        // row's colour around its icon.
        if (friend != null) FriendAvatar(friend, 36.dp)
        else Box(
            Modifier.size(36.dp).background(tint.copy(alpha = .2f), androidx.compose.foundation.shape.CircleShape),
            contentAlignment = Alignment.Center
        ) { Ico(icon, size = 16.dp, color = tint) }
        Column(Modifier.weight(1f)) {
            BodyText(title, size = 16f, weight = FontWeight.Bold, maxLines = 1)
            BodyText(preview, size = 12f, weight = FontWeight.Normal, color = Pal.dim, maxLines = 1)
        }
        // The unread badge is drawn only for counts above zero.
        if (unread > 0) {
            BodyText(
                "$unread", size = 13f, weight = FontWeight.ExtraBold, color = Color.Black,
                modifier = Modifier.clip(androidx.compose.foundation.shape.CircleShape)
                    .background(Pal.accent, androidx.compose.foundation.shape.CircleShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            )
        }
        Ico("chevron.right", size = 12.dp, color = Pal.faint)
    }
}

@Composable
private fun LinkButton(label: String, icon: String, modifier: Modifier, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple stays inside the rounded shape, and the
    // padding sits inside the tappable area.
    Row(
        modifier.clip(androidx.compose.foundation.shape.CircleShape).clickable { onClick() }.padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Ico(icon, size = 16.dp, color = Pal.accent)
        Spacer(Modifier.width(6.dp))
        BodyText(label, size = 14f, weight = FontWeight.Bold, color = Pal.accent)
    }
}

@Composable
private fun FriendsCard() {
    // compareBy on a Boolean puts false first, so online friends, whose live() is not null, come
    // first, and each group is ordered by lastSeen, newest first.
    val friends = AppCore.friends.friends.toList().sortedWith(
        compareBy<Friend> { live(it) == null }.thenByDescending { it.lastSeen }
    )
    SCard(
        title = if (friends.isEmpty()) "Friends" else "Friends  ·  ${friends.size}",
        subtitle = if (friends.isEmpty()) "Add mates with their friend code, or save riders you meet in a group." else null
    ) {
        if (friends.isEmpty()) SEmptyRow("person.2", "No friends yet.")
        // The card shows at most five friends; the full list is on the Friends page.
        friends.take(5).forEachIndexed { i, f ->
            if (i > 0) SDivider()
            FriendRow(f)
        }
        SDivider()
        // The manage row is shown even when the list is empty.
        SRow(Modifier.clickable { Nav.push(Dest.Friends) }) {
            Box(
                Modifier.size(36.dp).background(Pal.accent.copy(alpha = .2f), androidx.compose.foundation.shape.CircleShape),
                contentAlignment = Alignment.Center
            ) { Ico("person.badge.plus", size = 16.dp, color = Pal.accent) }
            BodyText("Manage friends", size = 16f, weight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Ico("chevron.right", size = 12.dp, color = Pal.faint)
        }
    }
}

@Composable
private fun FriendRow(f: Friend) {
    val ls = live(f)
    val riding = ls?.isRiding == true
    SRow(Modifier.clickable { Nav.push(Dest.FriendDetail(f.id)) }) {
        FriendAvatar(f, 40.dp)
        Column(Modifier.weight(1f)) {
            BodyText(f.shown, size = 16f, weight = FontWeight.Bold, maxLines = 1)
            // The status line takes the first that fits: riding, online, the @handle, the bike,
            // then "Offline".
            BodyText(
                when {
                    riding -> "Riding now"
                    ls != null -> "Online"
                    f.handle != null -> "@${f.handle}"
                    else -> f.bike ?: "Offline"
                },
                size = 12f, weight = FontWeight.SemiBold,
                color = when {
                    riding -> Sys.orange
                    ls != null -> Pal.good
                    else -> Pal.dim
                },
                maxLines = 1
            )
        }
        // The profile button appears only for friends who have a handle, and it opens that
        // handle's profile page.
        f.handle?.let { h ->
            CircleIcon("person.crop.circle", "Profile", Color.White.copy(alpha = .08f), Pal.text) {
                Nav.push(Dest.Page("profile:$h"))
            }
        }
        // The chat button appears only for linked friends, the same rule the online strip uses.
        if (f.linked) {
            CircleIcon("bubble.left.fill", "Chat", Pal.accent.copy(alpha = .2f), Pal.accent) { openChat(f) }
        }
    }
}

@Composable
private fun CircleIcon(icon: String, word: String, bg: Color, tint: Color, onClick: () -> Unit) {
    // The 36 dp height with a circle clip gives a pill; the padding comes after clickable so the
    // whole pill takes taps.
    Row(
        Modifier.height(36.dp).clip(androidx.compose.foundation.shape.CircleShape)
            .background(bg, androidx.compose.foundation.shape.CircleShape)
            .clickable { onClick() }.padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) { Ico(icon, size = 17.dp, color = tint); BodyText(word, size = 13f, weight = FontWeight.Bold, color = tint, maxLines = 1) }
}

@Composable
private fun FollowedCard(followed: List<Pair<MiniRider, SharedRide?>>, note: String) {
    // The title counts all followed riders, though the rows below stop at six.
    SCard(title = if (followed.isEmpty()) "Followed riders" else "Followed riders  ·  ${followed.size}") {
        // An error note is shown in place of the not-following message, and any rows from an
        // earlier load still show beneath it.
        if (note.isNotEmpty()) {
            SEmptyRow("wifi.exclamationmark", note)
        } else if (followed.isEmpty()) {
            SEmptyRow("person.2.wave.2", "You're not following anyone yet. Find riders to follow them.")
        }
        followed.take(6).forEachIndexed { i, (who, ride) ->
            if (i > 0) SDivider()
            // The whole row, ride or not, opens the rider's profile page.
            Box(Modifier.clickable { Nav.push(Dest.Page("profile:${who.handle}")) }.padding(horizontal = 14.dp, vertical = 11.dp)) {
                // Riders with a ride show it through SharedRideRow; the rest show their avatar and
                // a no-rides line.
                if (ride != null) SharedRideRow(ride)
                else Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    RiderAvatar(who.handle, who.name, who.color, who.hasAvatar, 36.dp)
                    Column {
                        BodyText(who.shownName, size = 15f, weight = FontWeight.Bold)
                        BodyText("No rides shared yet", size = 13f, weight = FontWeight.Medium, color = Pal.dim)
                    }
                }
            }
        }
        // always link to the full list, since only the first six are shown
        SDivider()
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            // With more than six riders the label gives the full count, for example "All 9".
            LinkButton(
                if (followed.size > 6) "All ${followed.size}" else "Everyone you follow",
                "list.bullet", Modifier.weight(1f)
            ) { Nav.push(Dest.Page("following:${ProfileStore.me?.handle ?: ""}")) }
            LinkButton("Find riders", "magnifyingglass", Modifier.weight(1f)) { Nav.push(Dest.Page("findriders")) }
        }
    }
}

@Composable
private fun MoreCard() {
    SCard(title = "More") {
        // The Profile item opens the same "social" page that YouCard opens when no profile exists.
        MoreGrid(
            MoreItem("person.3", "Group") { Nav.push(Dest.Group) },
            MoreItem("point.3.connected.trianglepath.dotted", "Trail") { Nav.push(Dest.Page("trail")) },
            MoreItem("person.crop.circle.badge.plus", "Profile") { Nav.push(Dest.Page("social")) },
            MoreItem("square.and.arrow.down", "Import") { Nav.push(Dest.Page("import")) },
            MoreItem("map.circle", "Tracks") { Nav.push(Dest.Page("tracks")) }
        )
    }
}

/** Rider avatar for a [Friend]; a friend without a colour gets the default one. */
@Composable
fun FriendAvatar(f: Friend, size: Dp = 40.dp) {
    // hasAvatar is passed as true only when the friend has a handle, and a missing handle is
    // passed as an empty string.
    RiderAvatar(f.handle ?: "", f.shown, f.color ?: "FF6A00", f.handle != null, size)
}
