/*
 * Builds the friends page from app state: FriendsScreen reads the group, the friend network and
 * the friend list from AppCore, puts friends who are here or online first, and passes everything
 * to FriendsScreenBody with a set of remembered MutableStates. Those states drive the dialogs: a
 * row or button sets one, the matching sheet or confirmation after the page shows while it is
 * non-null or true, and dismissing resets it. Actions go through FriendNet or RiderGroup, and the
 * page redraws because it reads AppCore.rev. RequestRow and FriendRow draw one pending request or
 * one friend, and ChallengeSheet builds and sends a lap challenge.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.Friend
import com.quaterel.core.FriendNet
import com.quaterel.core.FriendRequest
import com.quaterel.core.Fx
import com.quaterel.core.Moderation
import com.quaterel.core.RiderCard
import com.quaterel.core.RiderGroup
import com.quaterel.core.RiderStatus
import com.quaterel.core.Units
import kotlin.math.ceil

// ===========================================================================
// Friends: riders from your group, or riders linked by a code or a QR. Linked
// friends can chat, get lap challenges and group invites. A request does
// nothing until the other rider accepts.
// ===========================================================================

internal fun friendAgo(ms: Long): String {
    // Whole seconds since ms, using integer division at each step; a time in the future gives a
    // negative count and lands in the first branch. Examples: 150 s gives "2 min ago", 7200 s
    // gives "2 h ago", 90000 s is one day and gives "yesterday".
    val s = ((Clock.now() - ms) / 1000L).toInt()
    return when {
        s < 90 -> "just now"
        s < 3600 -> "${s / 60} min ago"
        s < 86_400 -> "${s / 3600} h ago"
        else -> (s / 86_400).let { if (it == 1) "yesterday" else "$it days ago" }
    }
}

/** One rider's riding summary: level and the three headline numbers. */
internal fun cardLine(c: RiderCard): String =
    "Level ${c.level}  ·  ${c.laps} laps  ·  " +
        "${Units.longDist(c.km * 1000.0)}  ·  top ${Units.speed(c.top.toDouble())}"

/**
 * Holds every dialog's open state here and hands it down, so the body and rows only set states and
 * never draw dialogs themselves.
 */
@Composable
fun FriendsScreen() {
    // Read so the screen recomposes when app state changes.
    AppCore.rev
    // The check comes before any remember call, so while friends are off none of the page state
    // below is created.
    if (Moderation.friendsOff) { BannedPage("Friends"); return }
    val g = AppCore.group
    val net = AppCore.net
    val f = AppCore.friends
    val ctx = LocalContext.current
    // Each state is remembered so it survives recomposition; a Friend held in one of the nullable
    // states keeps its dialog open until it is set back to null.
    val codeText = remember { mutableStateOf("") }
    val addError = remember { mutableStateOf("") }
    val showMyQR = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf(false) }
    val confirmRegenerate = remember { mutableStateOf(false) }
    val confirmRemove = remember { mutableStateOf<Friend?>(null) }
    val renameFriend = remember { mutableStateOf<Friend?>(null) }
    val challengeFriend = remember { mutableStateOf<Friend?>(null) }
    val confirmBlock = remember { mutableStateOf<Friend?>(null) }
    val reporting = remember { mutableStateOf<ReportTarget?>(null) }

    // Coming from a quaterel://friend scan or link, open with the code pre-filled.
    val pending = AppCore.pendingFriendCode
    // Keyed on pending, so the effect runs again for each new code. Clearing
    // AppCore.pendingFriendCode stops the same code from being filled in again, and the later run
    // with a null key does nothing.
    LaunchedEffect(pending) {
        pending?.let {
            codeText.value = it
            AppCore.pendingFriendCode = null
        }
    }

    // Counting, sorting and the body all work from this one list taken during this composition.
    val allFriends = f.friends.toList()
    // Example: a friend in the group and one online elsewhere both sort before an offline friend
    // seen a minute ago. Within each block, ties go by lastSeen, newest first.
    val onlineFriends = allFriends.count { isHere(net, g, it) }
    // Riders who are here or online first, then the most recently seen.
    val ordered = allFriends.sortedWith(
        compareByDescending<Friend> { isHere(net, g, it) }.thenByDescending { it.lastSeen }
    )
    // Group riders not yet in the friend list, which the body receives as people who could be
    // added.
    val riderCandidates = g.riders.filter { !f.isFriend(it.id) }

    SettingsPage("Friends") {
        // The body gets the MutableStates themselves, so setting one there opens the matching
        // dialog below on the next recomposition.
        FriendsScreenBody(net, f, g, allFriends, ordered, ctx, challengeFriend.value, { challengeFriend.value = it }, onlineFriends, riderCandidates,
            renameFriend, confirmRemove, reporting, confirmBlock, copied, showMyQR, codeText, addError, confirmRegenerate)
    }

    // ---- sheets, dialogs and confirmations ----------------------------------
    if (showMyQR.value) {
        // The QR encodes the current identity code when the sheet is drawn, so after a new code is
        // made it shows the new one.
        QRSheet(
            "Friend QR code",
            "Have your mate scan this in QuateRel (Settings > Friends > Scan a QR code). It sends you a friend request.",
            "quaterel://friend?code=" + AppCore.identity.code,
            AppCore.identity.pretty(),
            22.dp,
            Color.White,
        ) { showMyQR.value = false }
    }
    // The nickname is trimmed and cut to 24 characters before saving. Per the hint, an empty
    // nickname falls back to the rider's chosen name. Bus.changed() is signalled after the rename.
    renameFriend.value?.let { friend ->
        InputDialog(
            "Nickname", friend.nickname, "Leave it empty to use the name they chose.",
            confirm = "Save",
            onConfirm = { f.rename(friend.id, it.trim().take(24)); Bus.changed() },
            onDismiss = { renameFriend.value = null },
        )
    }
    confirmRemove.value?.let { friend ->
        ConfirmDialog(
            title = "Remove ${friend.shown}?",
            message = "They stop seeing when you're online. You can add them again later.",
            confirm = "Remove friend", destructive = true,
            onConfirm = { net.remove(friend) },
            onDismiss = { confirmRemove.value = null },
        )
    }
    // Block resets confirmBlock in onConfirm as well as in onDismiss.
    confirmBlock.value?.let { friend ->
        ConfirmDialog(
            title = "Block ${friend.shown}?",
            message = "They are removed as a friend, your chat with them is deleted, " +
                "and their requests and messages are ignored. You can unblock them later.",
            confirm = "Block", destructive = true,
            onConfirm = { net.block(friend); confirmBlock.value = null },
            onDismiss = { confirmBlock.value = null },
        )
    }
    reporting.value?.let { target ->
        ReportSheet(target) { reporting.value = null }
    }
    // Renewing the identity also removes friends added by code, as the warning says.
    if (confirmRegenerate.value) {
        ConfirmDialog(
            title = "Get a new friend code?",
            message = "Friends you added with a code are removed, and your old code stops working.",
            confirm = "New code, remove friends", destructive = true,
            onConfirm = { net.renewIdentity() },
            onDismiss = { confirmRegenerate.value = false },
        )
    }
    challengeFriend.value?.let { friend ->
        ChallengeSheet(friend) { challengeFriend.value = null }
    }
}

/**
 * sendRequest returns null on success, or else a message to show. The error state also carries the
 * success note. On success the field is cleared. On failure the typed code stays so it can be
 * corrected.
 */
internal fun sendTyped(net: FriendNet, code: MutableState<String>, error: MutableState<String>) {
    val err = net.sendRequest(code.value)
    if (err == null) {
        error.value = "Request sent. You'll see them here when they accept."
        code.value = ""
        Fx.haptic("success")
    } else {
        error.value = err
        Fx.haptic("error")
    }
}

/**
 * Matches a group rider on either the friend's own id or their riderId, and the first match wins;
 * null means they are not in the group.
 */
internal fun inGroup(g: RiderGroup, friend: Friend): RiderStatus? =
    g.riders.firstOrNull { it.id == friend.id || it.id == friend.riderId }

/**
 * A missing live state counts as not online.
 */
private fun isHere(net: FriendNet, g: RiderGroup, friend: Friend): Boolean =
    inGroup(g, friend) != null || net.liveState(friend)?.isOnline == true

// ---- rows --------------------------------------------------------------------

@Composable
internal fun NoteRow(icon: String, text: String) {
    // A one-line note in the accent colour; the text takes the row's remaining width.
    SRow {
        Ico(icon, 15.dp, Pal.accent)
        BodyText(text, 13f, FontWeight.SemiBold, Pal.accent, modifier = Modifier.weight(1f))
    }
}

@Composable
fun BorderedButton(title: String, icon: String, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so the tint and the tap ripple both keep the
    // rounded corners.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Pal.accent.copy(alpha = 0.15f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Ico(icon, 15.dp, Pal.accent)
        BodyText(title, 15f, FontWeight.Medium, Pal.accent)
    }
}

@Composable
internal fun RequestRow(r: FriendRequest) {
    val net = AppCore.net
    SRow {
        // Requests carry no colour, and the avatar is never marked as riding.
        RiderAvatar(null, r.name, 36, false)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            BodyText(r.name, 16f, FontWeight.Bold, maxLines = 1)
            BodyText(
                "Wants to be your friend  ·  ${friendAgo(r.timeMs)}",
                12f, FontWeight.Normal, Pal.dim, maxLines = 1,
            )
        }
        // Both choices decline the request; the first also blocks the sender.
        MenuButton(
            icon = "xmark.circle", size = 22, color = Pal.bad, word = "Decline",
            items = listOf(
                MenuItem("Decline and block", "hand.raised.fill", destructive = true) {
                    net.decline(r, block = true)
                },
                MenuItem("Decline", "xmark") { net.decline(r) },
            ),
        )
        // Accepting is a single tap with no confirmation, followed by a success haptic.
        CapText(
            "ACCEPT", 12f, FontWeight.ExtraBold, Color.Black, tracking = 0.6f,
            modifier = Modifier
                .clip(CircleShape)
                .background(Pal.good)
                .clickable {
                    net.accept(r)
                    Fx.haptic("success")
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

@Composable
internal fun FriendRow(
    friend: Friend, status: RiderStatus?,
    onChallenge: () -> Unit, onRename: () -> Unit,
    onRemove: () -> Unit, onReport: () -> Unit, onBlock: () -> Unit,
) {
    val net = AppCore.net
    val g = AppCore.group
    val live = net.liveState(friend)
    // Riding means they are in the group or FriendNet reports them online, whether or not they are
    // moving.
    val riding = status != null || live?.isOnline == true
    // Example: bike "R6", in the group with a known distance, not yet linked but with a code gives
    // "R6 · in your group, <distance> away · waiting for them". An empty bike name is skipped.
    val subtitle = buildList {
        friend.bike?.let { if (it.isNotEmpty()) add(it) }
        when {
            status != null -> {
                val dist = g.distanceTo(status)
                add(if (dist != null) "in your group, ${Units.dist(dist)} away" else "in your group")
            }
            live?.isOnline == true -> add(if (live.isRiding) "riding now" else "online")
            else -> add("seen ${friendAgo(friend.lastSeen)}")
        }
        // An unlinked friend with no code came from the group only; one with a code is still
        // waiting on their reply.
        if (!friend.linked) add(if (friend.code == null) "group only" else "waiting for them")
    }.joinToString("  ·  ")
    // Crash detection status, shown only while they are here or online.
    val crash: Boolean? = if (!riding) null else (status?.crashOn ?: live?.crash)
    SRow {
        RiderAvatar(friend.color, friend.shown, 36, riding)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                BodyText(friend.shown, 16f, FontWeight.Bold, maxLines = 1)
                if (live?.isRiding == true)
                    Chip("RIDING", Sys.orange)
            }
            BodyText(subtitle, 12f, FontWeight.Normal, Pal.dim, maxLines = 1)
            crash?.let { on ->
                val color = if (on) Pal.good else Sys.orange
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Ico(
                        if (on) "checkmark.shield.fill" else "exclamationmark.shield.fill",
                        11.dp, color,
                    )
                    BodyText(
                        if (on) "Crash detection on" else "Crash detection off",
                        11f, FontWeight.SemiBold, color, maxLines = 1,
                    )
                }
            }
            // Their riding summary card, if known.
            friend.card?.let { BodyText(cardLine(it), 11f, FontWeight.SemiBold, Pal.accent, maxLines = 1) }
        }
        // Linked friends get chat, challenge and invite. Unlinked riders in the group get
        // challenge and ping. Every friend gets nickname and remove, and report and block are
        // added only when the friend has a code.
        MenuButton(
            items = buildList {
                if (friend.linked) {
                    add(MenuItem("Chat", "bubble.left.and.bubble.right.fill") {
                        // The thread is made sure to exist before the screen that shows it is
                        // pushed.
                        net.ensureThread(friend.id); Nav.push(Dest.Thread(friend.id))
                    })
                    add(MenuItem("Send a lap challenge", "flag.checkered.2.crossed") { onChallenge() })
                    add(MenuItem("Invite to my group", "person.badge.plus") { net.invite(friend) })
                } else if (status != null) {
                    // Unlinked riders in the group can still be challenged or pinged.
                    add(MenuItem("Send a lap challenge", "flag.checkered.2.crossed") { onChallenge() })
                    add(MenuItem("Ping", "bell.fill") { g.sendPing(status.id, status.name) })
                }
                add(MenuItem("Nickname", "pencil") { onRename() })
                add(MenuItem("Remove friend", "person.fill.xmark", destructive = true) { onRemove() })
                if (friend.code != null) {
                    add(MenuItem("Report", "flag.fill") { onReport() })
                    add(MenuItem("Block", "hand.raised.fill", destructive = true) { onBlock() })
                }
            },
        )
    }
}

// ---- lap-time challenge --------------------------------------------------------

/**
 * "Send a lap challenge" prefills the lap time to beat from the rider's own
 * best (rounded up to the half second), else the target lap, else 70 s.
 * When they accept, it becomes their target lap.
 */
@Composable
fun ChallengeSheet(friend: Friend, onDone: () -> Unit) {
    val tracker = AppCore.tracker
    // Remembered without a key, so the value is fixed when the sheet first opens. Example: a best
    // of 63.2 s gives ceil(126.4) / 2 = 63.5, and 63.5 stays 63.5. With no best lap and a target
    // of 0 or less, it starts at 70.0.
    val seconds = remember {
        mutableStateOf(
            tracker.lap.bestLap?.let { ceil(it * 2) / 2 }
                ?: Cfg.targetLapSeconds.takeIf { it > 0 }
                ?: 70.0
        )
    }
    // Starts at the active track name and may then be changed by ChallengeSheetContent, which also
    // edits seconds.
    val track = remember { mutableStateOf(tracker.activeTrackName) }
    Sheet("Challenge", onDone) {
        StatusHeroCard(
            icon = "flag.checkered.2.crossed",
            tint = Sys.purple,
            title = "Challenge ${friend.shown}",
            detail = "Send a lap time for them to beat.",
        )
        SCard(
            "Lap time to beat",
            "It starts at your best lap. When ${friend.shown} accepts, it becomes " +
                "their target lap, and you get a message if they beat it. It works from " +
                "anywhere if you are linked as friends.",
        ) { ChallengeSheetContent(seconds, track) }
        // Sends the values current at the tap, then closes the sheet through onDone.
        BigButton(
            "Send challenge",
            icon = "paperplane.fill",
            onClick = { AppCore.group.sendChallenge(friend, seconds.value, track.value); onDone() },
        )
    }
}

@Composable
fun FriendDetailScreen(id: String) {
    // Opens the friends page; the id is not used here.
    FriendsScreen()
}
