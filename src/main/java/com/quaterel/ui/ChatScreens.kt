/*
 * Compose screens for chatting: a Chats list, a single conversation thread, and a friend picker
 * used to start or grow a group. Every screen reads shared objects from AppCore: `chats` (a
 * ChatStore with threads, unread counts and flags), `net` (a FriendNet that sends messages, typing
 * and read signals) and `friends` (a FriendStore). Settings toggles write a flag on one of these
 * objects and then call `Bus.changed()`. While a ThreadScreen is shown, it puts its id in
 * `chats.openId`, so messages that arrive are marked read, and it clears that id when it leaves.
 * Both screens show a banned page instead of their content when `Moderation.friendsOff` is set.
 */
package com.quaterel.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.ChatStore
import com.quaterel.core.ChatThread
import com.quaterel.core.Friend
import com.quaterel.core.FriendNet
import com.quaterel.core.FriendStore
import com.quaterel.core.Fx
import com.quaterel.core.Moderation
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/** Quick one-tap replies for the chat thread. */
private val quickReplies = listOf(
    "OK", "On my way", "Wait up", "Stopping",
    "Fuel stop", "At the gate", "Going slow", "Need a hand",
)

/**
 * Draws a red pill with the total unread count across all chats; nothing is drawn when the total
 * is zero or less.
 */
@Composable fun ChatUnreadBadge() {
    val n = AppCore.chats.unreadTotal
    if (n > 0) NumText("$n", 13f, FontWeight.ExtraBold, Color.White,
        Modifier.background(Pal.bad, CircleShape).padding(horizontal = 8.dp, vertical = 3.dp))
}

/**
 * The accent-coloured pill that shows one row's unread count in black digits.
 */
@Composable private fun CountPill(count: Int) = NumText("$count", 13f, FontWeight.ExtraBold, Color.Black,
    Modifier.background(Pal.accent, CircleShape).padding(horizontal = 8.dp, vertical = 3.dp))

/**
 * A 36dp circle filled with the tint at 20% alpha, with the icon drawn at 15dp in the full tint.
 */
@Composable private fun RoundIcon(icon: String, tint: Color) {
    Box(Modifier.size(36.dp).background(tint.copy(alpha = 0.2f), CircleShape), contentAlignment = Alignment.Center) { Ico(icon, 15.dp, tint) }
}

/** The Chats screen — conversations on this phone, newest first. */
@Composable fun ChatsScreen() {
    // The bare read of AppCore.rev does not use its value; it only makes this composable read that
    // value each time it composes.
    AppCore.rev
    // Returns early, so nothing below is composed while friends and chat are switched off.
    if (Moderation.friendsOff) { BannedPage("Chats"); return }
    val chats = AppCore.chats; val net = AppCore.net; val store = AppCore.friends
    var showGroup by remember { mutableStateOf(false) }
    // A null id means there is no rider group, and the Rider group card is left out.
    val rideId = net.rideThreadId()
    // Ride threads are left out because they have their own card. DMs are hidden until they hold a
    // message, while group chats show even when empty. For example, an empty DM, a group with no
    // messages and a DM with one message give a list of just the group and the second DM, ordered
    // by `updated`, newest first.
    val convos = chats.threads.filter { it.kind != "ride" && (it.kind != "dm" || it.messages.isNotEmpty()) }
        .sortedByDescending { it.updated }
    // Friends who don't have a chat yet — start one.
    val people = store.friends.filter { it.linked && convos.none { c -> c.id == it.id } }

    // Title is "N unread" when the total is positive. The subtitle checks in order: online off,
    // then connected, otherwise "Connecting...". The icon tint is good only while connected.
    SettingsPage("Chats") {
        StatusHeroCard("bubble.left.and.bubble.right.fill",
            if (net.connected) Pal.good else Pal.accent,
            if (chats.unreadTotal > 0) "${chats.unreadTotal} unread" else "Chats",
            if (Moderation.friendsOff) "Friends and chat are not available right now."
            else if (!net.enabled) "Friends online is off."
            else if (net.connected) "Connected. Messages go to friends anywhere." else "Connecting...")

        // The rider group's shared chat, when there is one.
        if (rideId != null) SCard("Rider group", "Everyone in your rider group (same group code) can read and write here. It's scrambled with the group code.") {
            // Uses the id from `rideThreadId()`, so the card works even before the thread exists
            // in the store.
            RideGroupCard(chats, rideId, net)
        }

        SCard("Chats", "Chats are saved on this phone only. A friend who is offline gets your messages when they open QuateRel, up to the last few.") {
            // The New group button only raises `showGroup`; the picker sheet itself is composed
            // after the page.
            ChatListCard(convos, store, chats) { showGroup = true }
        }

        // `people` is checked against the filtered `convos`, so a friend whose DM exists but is
        // empty still appears here.
        if (people.isNotEmpty()) SCard("Start a chat", "Friends you are connected with. Add friends in Settings > Friends.") {
            StartChatCard(people, net)
        }

        SCard("Alerts") { AlertsCard(chats) }

        SCard("Privacy", "Typing and read ticks only go to the friends in that chat. Turn them off and you won't see theirs either.") {
            PrivacyCard(net, store)
        }
    }

    // `createGroup` returns the new thread id, and that thread is opened right away. The picker's
    // Create button then calls onDismiss, which lowers `showGroup`.
    if (showGroup) FriendPickerSheet(true, "New group chat", "Create", { showGroup = false }) { name, picked ->
        val id = net.createGroup(name, picked)
        Nav.push(Dest.Thread(id))
    }
}

/**
 * A DM thread's id is the friend's id, so the friend's current shown name is used. The stored
 * title is the fallback when that friend is no longer in the store.
 */
private fun chatTitle(store: FriendStore, c: ChatThread): String =
    if (c.kind == "dm") store.friend(c.id)?.shown ?: c.title else c.title

/**
 * Builds the one-line preview from the last message. Your own messages get "You: ", the other side
 * of a DM gets no prefix, and group messages get the sender's name, so a group line looks like
 * "Sam: On my way". A thread with no last message shows "No messages yet".
 */
private fun chatPreview(chats: ChatStore, c: ChatThread): String {
    val m = c.last ?: return "No messages yet"
    val who = when {
        chats.isMine(m) -> "You: "
        c.kind == "dm" -> ""
        else -> "${m.name}: "
    }
    return who + m.text
}

/** Shows the Chats screen. */
@Composable fun NewChatGroupScreen() = ChatsScreen()

/**
 * One list row: the round icon, the title and subtitle cut to one line each, then the time and
 * unread pill stacked at the right edge.
 */
@Composable private fun ChatRow(icon: String, tint: Color, title: String, sub: String, time: String?, unread: Int, onClick: () -> Unit) =
    SRow(Modifier.clickable(onClick = onClick)) {
        RoundIcon(icon, tint)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BodyText(title, 16f, FontWeight.Bold, maxLines = 1)
            BodyText(sub, 13f, color = Pal.dim, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The time is null when the thread has no messages, and the slot is then left empty.
            if (time != null) BodyText(time, 11f, color = Pal.dim, maxLines = 1)
            if (unread > 0) CountPill(unread)
        }
    }

/** The rider group's thread; it is made on first open. */
@Composable private fun RideGroupCard(chats: ChatStore, rideId: String, net: FriendNet) {
    // `thread(rideId)` can return null before the group thread is first opened, so the title,
    // preview and time fall back to defaults. Unread is forced to 0 when the thread is missing or
    // muted. A tap creates the thread before navigating, so the thread screen finds it.
    val c = chats.thread(rideId)
    ChatRow("person.3.fill", Sys.purple, c?.title ?: "Ride group chat", c?.let { chatPreview(chats, it) } ?: "No messages yet",
        c?.last?.let { chatTime(it.t) }, if (c == null || c.muted) 0 else c.unread) { net.ensureThread(rideId); Nav.push(Dest.Thread(rideId)) }
}

/** Chats newest first, then the button that starts a group chat. */
@Composable private fun ChatListCard(convos: List<ChatThread>, store: FriendStore, chats: ChatStore, onNewGroup: () -> Unit) {
    // The empty note is shown on its own, and the New group button below still appears.
    if (convos.isEmpty()) SEmptyRow("bubble.left.and.bubble.right", "No chats yet.")
    // DMs get a person icon in the accent colour and groups a cyan group icon. A muted chat's
    // unread count is shown as 0.
    convos.forEach { c ->
        ChatRow(if (c.kind == "dm") "person.fill" else "person.3.fill", if (c.kind == "dm") Pal.accent else Sys.cyan,
            chatTitle(store, c), chatPreview(chats, c), c.last?.let { chatTime(it.t) }, if (c.muted) 0 else c.unread) { Nav.push(Dest.Thread(c.id)) }
        SDivider()
    }
    SettingButton("New group chat", "Pick friends to talk to together", "person.3.fill", Sys.cyan) { onNewGroup() }
}

@Composable private fun StartChatCard(people: List<Friend>, net: FriendNet) {
    // A divider goes only between rows, never before the first one.
    people.forEachIndexed { i, f ->
        if (i > 0) SDivider()
        // Starting a chat creates the DM thread under the friend's id, then opens it.
        SRow(Modifier.clickable { net.ensureThread(f.id); Nav.push(Dest.Thread(f.id)) }) {
            // The online marker shows only when the friend's live state says `isOnline == true`; a
            // missing state counts as offline.
            RiderAvatar(f.color, f.shown, 36, net.liveState(f)?.isOnline == true)
            BodyText(f.shown, 16f, FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
            Ico("square.and.pencil", 16.dp, Pal.accent)
        }
    }
}

@Composable private fun AlertsCard(chats: ChatStore) {
    // Each toggle writes its flag on the store and then calls `Bus.changed()` so other listeners
    // see the change.
    SettingToggle("Show new messages", "A notice at the top while QuateRel is open", "bell.badge.fill", Sys.red, chats.popups) {
        chats.popups = it; Bus.changed()
    }
    SDivider()
    SettingToggle("Read messages aloud", "Hear new messages without looking", "speaker.wave.2.fill", Sys.blue, chats.readAloud) {
        chats.readAloud = it; Bus.changed()
    }
}

@Composable private fun PrivacyCard(net: FriendNet, store: FriendStore) {
    // Typing and read-tick flags live on FriendNet, not on ChatStore.
    SettingToggle("Show when I'm typing", null, "ellipsis.bubble.fill", Sys.teal, net.sendTypingOn) { net.sendTypingOn = it; Bus.changed() }
    SDivider()
    SettingToggle("Send read ticks", "Friends see when you have read their message", "checkmark.circle.fill", Sys.green, net.readReceiptsOn) {
        net.readReceiptsOn = it; Bus.changed()
    }
    SDivider()
    // The subtitle counts the entries in the blocked list each time it composes.
    SNavRow("Blocked riders", null, "hand.raised.fill", Sys.red, "${store.getBlockedList().size} blocked") { Nav.push(Dest.Page("blocked")) }
}

/**
 * `t` is in seconds; multiplying by 1000 gives the milliseconds Date expects, so 1.5 becomes 1500
 * ms. A message from today shows only the short time in the device locale. Any other day,
 * including the same day in another year (because the year is checked too), shows the medium date,
 * a comma and the short time.
 */
private fun chatTime(t: Double): String {
    val d = Date((t * 1000).toLong())
    val today = Calendar.getInstance()
    val then = Calendar.getInstance().apply { time = d }
    return if (today.get(Calendar.YEAR) == then.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
        DateFormat.getTimeInstance(DateFormat.SHORT).format(d)
    else DateFormat.getDateInstance(DateFormat.MEDIUM).format(d) + ", " + DateFormat.getTimeInstance(DateFormat.SHORT).format(d)
}

/** One conversation — a bubble thread with a reply bar. Opening it marks the
 *  conversation read; the ⋮ menu holds add, members, mute, clear and leave. */
@OptIn(ExperimentalFoundationApi::class)
@Composable fun ThreadScreen(id: String) {
    AppCore.rev
    // Returns before any effect runs, so a banned state never sets `openId` or marks the thread
    // read.
    if (Moderation.friendsOff) { BannedPage("Chat"); return }
    val net = AppCore.net; val chats = AppCore.chats; val store = AppCore.friends
    // The draft and the send error are keyed on the thread id, so they reset when another thread
    // is shown. The dialog and menu flags are not keyed.
    var draft by remember(id) { mutableStateOf("") }
    var sendError by remember(id) { mutableStateOf("") }
    var showAdd by remember { mutableStateOf(false) }
    var showMembers by remember { mutableStateOf(false) }
    var showLeave by remember { mutableStateOf(false) }
    var reportWhich by remember { mutableStateOf<ReportTarget?>(null) }
    // Holds the sender id first and the shown name second, as passed to `blockSender`.
    var blockWhich by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Which message's context menu is open — long-press on a bubble.
    var menuForId by remember { mutableStateOf<String?>(null) }
    val scroll = rememberScrollState()
    val ctx = LocalContext.current

    // Opening the thread marks it read and keeps it as the open one while shown.
    DisposableEffect(id) {
        // The thread is made first, then marked as the open one and read. onDispose clears
        // `openId` only if it still holds this id, so a thread opened in the meantime keeps its
        // mark.
        net.ensureThread(id)
        chats.openId = id; chats.markRead(id)
        onDispose { if (chats.openId == id) chats.openId = null }
    }
    val thread = chats.thread(id)
    // The messages are copied into a new list. The effect below is keyed on its size, so it runs
    // again when the count changes but not when a message is only edited.
    val messages = thread?.messages?.toList() ?: emptyList()
    // Land on the newest, and read anything that arrives while we watch.
    LaunchedEffect(messages.size) { if (chats.openId == id) { chats.markRead(id); net.sendSeen(id) }; scroll.animateScrollTo(scroll.maxValue) }

    // A missing thread counts as a DM, so the group-only parts stay hidden.
    val group = (thread?.kind ?: "dm") != "dm"
    val title = thread?.let { if (it.kind == "dm") store.friend(it.id)?.shown ?: it.title else it.title } ?: "Chat"

    // Why this thread can't send — null when it can.
    val deadError = if (thread == null) "That chat isn't available." else net.chatBlocker(thread)

    // Send needs both a thread that can send and a draft that is not blank; whitespace alone keeps
    // the button off.
    val canSend = deadError == null && draft.isNotBlank()
    // On success the draft and error are cleared with a light haptic. On failure the draft is kept
    // so the user can retry, and the error shows in the reply bar.
    fun send() {
        val err = net.sendChat(id, draft)
        if (err == null) { draft = ""; sendError = ""; Fx.haptic("light") }
        else { sendError = err; Fx.haptic("error") }
    }

    Box(Modifier.fillMaxSize(), Alignment.TopStart) { AppBackdrop()
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Box(Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 10.dp)) {
                Row(Modifier.align(Alignment.CenterStart).clip(RoundedCornerShape(20.dp)).clickable { Nav.pop() }.padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) { Ico("chevron.left", 18.dp, Pal.accent); Spacer(Modifier.width(4.dp)); Text("Back", color = Pal.accent, fontSize = 17.sp) }
                // The 80dp side padding keeps a long title clear of the Back button and the menu.
                BodyText(title, 17f, FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center).padding(horizontal = 80.dp), maxLines = 1)
                Box(Modifier.align(Alignment.CenterEnd)) {
                    // "Add people" is only for kind "group", while "Who's in here" is for any
                    // non-DM, including ride threads. Mute and Clear are always offered. Leave or
                    // Delete is never offered for the ride thread.
                    MenuButton(items = buildList {
                        if (thread?.kind == "group") add(MenuItem("Add people", "person.badge.plus") { showAdd = true })
                        if (group) add(MenuItem("Who's in here", "person.3") { showMembers = true })
                        val muted = thread?.muted ?: false
                        // `muted` is read when the menu is built, and the item sets the opposite
                        // value.
                        add(MenuItem(if (muted) "Unmute" else "Mute", if (muted) "bell.fill" else "bell.slash.fill") { chats.setMuted(id, !muted) })
                        add(MenuItem("Clear messages", "trash") { chats.clear(id) })
                        if (thread?.kind != "ride") add(MenuItem(if (group) "Leave group" else "Delete chat", "rectangle.portrait.and.arrow.right", destructive = true) { showLeave = true })
                    })
                }
            }

            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (messages.isEmpty()) BodyText("No messages yet. Say hi.", 15f, FontWeight.Normal, modifier = Modifier.fillMaxWidth().padding(top = 40.dp), align = TextAlign.Center, color = Pal.dim)
                // Your own bubbles sit on the right with a 48dp gap on the left; others' sit on
                // the left with the gap on the right.
                messages.forEach { m -> val mine = chats.isMine(m)
                    Row(Modifier.fillMaxWidth().padding(start = if (mine) 48.dp else 0.dp, end = if (mine) 0.dp else 48.dp),
                        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                        Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Sender names are shown only in group threads and only above other
                            // people's bubbles.
                            if (group && !mine) BodyText(m.name, 11f, FontWeight.Bold, Pal.accent)
                            // Long-press the bubble for its menu.
                            Box {
                                // The tap does nothing; a long-press stores this message's id.
                                // Since one id is held, at most one bubble menu is open at a time.
                                BodyText(m.text, 16f, FontWeight.Normal, modifier = Modifier
                                    .clip(RoundedCornerShape(16.dp))
                                    .combinedClickable(
                                        onClick = { },
                                        onLongClick = { menuForId = m.id },
                                    )
                                    .background(if (mine) Pal.accent else Color.White.copy(alpha = 0.12f))
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                    color = if (mine) Color.Black else Color.White)
                                // The menu is open only for the bubble whose id matches, and
                                // dismissing it clears the id.
                                PopMenu(menuForId == m.id, { menuForId = null }, buildList {
                                    add(MenuItem("Copy", "doc.on.doc") {
                                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        cm.setPrimaryClip(ClipData.newPlainText("message", m.text))
                                    })
                                    // Report and Block are offered only for other people's
                                    // messages that carry a sender id.
                                    if (!mine && m.from.isNotEmpty()) {
                                        add(MenuItem("Report", "flag.fill") {
                                            // The report takes the sender, the message and the
                                            // thread's recent text.
                                            reportWhich = ReportTarget(m.name, m.from, m.text, chats.recentText(id))
                                        })
                                        add(MenuItem("Block", "hand.raised.fill", destructive = true) {
                                            blockWhich = Pair(m.from, m.name)
                                        })
                                    }
                                })
                            }
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                BodyText(chatTime(m.t), 11f, FontWeight.Normal, color = Pal.dim)
                                // Read ticks are shown only on your own messages in DMs. Only
                                // `seen == true` shows "Seen"; false or null shows a plain grey
                                // tick.
                                if (mine && !group) {
                                    if (m.seen == true) { Ico("checkmark.circle.fill", 11.dp, Pal.good); BodyText("Seen", 11f, FontWeight.SemiBold, Pal.good) }
                                    else Ico("checkmark", 11.dp, Pal.dim)
                                }
                            }
                        }
                    }
                }
            }

            // Reply bar.
            Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.35f)).navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most one status line shows, chosen in order: why the thread cannot send, then
                // the last send error, then a not-connected note.
                if (deadError != null) BodyText(deadError, 13f, FontWeight.SemiBold, Sys.orange, align = TextAlign.Center)
                else if (sendError.isNotEmpty()) BodyText(sendError, 13f, FontWeight.SemiBold, Pal.bad)
                else if (!net.connected) BodyText("Not connected. Messages are sent when you're back online.", 13f, FontWeight.Normal, color = Pal.dim)
                // Shown only when `typingText` returns text for this thread.
                net.typingText(id)?.let { BodyText(it, 12f, FontWeight.SemiBold, color = Pal.dim, modifier = Modifier.fillMaxWidth()) }
                // One-tap replies, only while this chat can send and nothing is typed.
                if (deadError == null && draft.isEmpty()) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A quick reply is sent directly and leaves the draft untouched. A success
                    // clears any earlier error.
                    quickReplies.forEach { q ->
                        BodyText(q, 14f, FontWeight.SemiBold, Pal.accent,
                            Modifier.clip(CircleShape).background(Pal.accent.copy(alpha = 0.15f))
                                .clickable {
                                    val err = net.sendChat(id, q)
                                    if (err != null) { sendError = err; Fx.haptic("error") }
                                    else { sendError = ""; Fx.haptic("light") }
                                }
                                .padding(horizontal = 12.dp, vertical = 7.dp), maxLines = 1)
                    }
                }
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f).background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(18.dp)).padding(horizontal = 12.dp, vertical = 9.dp)) {
                        // The placeholder is drawn under the field only while the draft is empty.
                        if (draft.isEmpty()) Text("Message", color = Pal.faint, fontSize = 17.sp)
                        // Each change that leaves text calls `sendTyping`; clearing the field
                        // sends nothing.
                        BasicTextField(draft, { draft = it; if (it.isNotEmpty()) net.sendTyping(id) }, Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = Color.White, fontSize = 17.sp), maxLines = 4, cursorBrush = SolidColor(Pal.accent))
                    }
                    // Taps do nothing unless `canSend` holds; the grey colour shows this.
                    Row(Modifier.clip(CircleShape).clickable(enabled = canSend) { send() }.padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        val c = if (canSend) Pal.accent else Color.Gray.copy(alpha = 0.6f)
                        Ico("arrow.up.circle.fill", 34.dp, c)
                        BodyText("Send", 15f, FontWeight.Bold, c, maxLines = 1)
                    }
                }
            }
        }
    }

    reportWhich?.let { who -> ReportSheet(who) { reportWhich = null } }
    // The title falls back to "this rider" when the name is empty. After blocking, the screen
    // leaves if the thread is gone from the store.
    blockWhich?.let { who -> ConfirmDialog("Block ${if (who.second.isEmpty()) "this rider" else who.second}?",
        "They are removed as a friend, your chat with them goes, and their requests and messages are dropped. They are never told.",
        "Block", destructive = true, onConfirm = {
            net.blockSender(who.first, who.second)
            blockWhich = null
            if (chats.thread(id) == null) Nav.pop()
        }, onDismiss = { blockWhich = null }) }
    // The picker does not ask for a name here, so the name argument is ignored and only the chosen
    // friends are added.
    if (showAdd) FriendPickerSheet(false, "Add people", "Add", { showAdd = false }) { _, picked -> net.addToGroup(id, picked) }
    // The members line lists `thread.members` joined with commas, or a note when the list is
    // empty.
    if (showMembers) AlertDialog(
        onDismissRequest = { showMembers = false }, confirmButton = { TextButton(onClick = { showMembers = false }) { Text("OK") } },
        title = { Text("Who's in here") },
        text = { val who = thread?.members ?: emptyList()
            Text((if (who.isEmpty()) "Nobody has written yet." else who.joinToString(", ")) + "\n\nAnyone in the group can add friends. Leaving only removes the chat from your phone.") },
    )
    // Confirming deletes the thread and leaves the screen. Dismissing only lowers the flag.
    if (showLeave) {
        val isGroup = thread?.kind == "group"
        ConfirmDialog(if (isGroup) "Leave this group?" else "Delete this chat?",
            "The messages are removed from this phone.",
            if (isGroup) "Leave group" else "Delete chat", destructive = true,
            onConfirm = { chats.delete(id); Nav.pop() }, onDismiss = { showLeave = false })
    }
}

// MARK: - Friend picker sheet (new group chat, add people)

@Composable fun FriendPickerSheet(askName: Boolean, title: String, button: String, onDismiss: () -> Unit, onDone: (String, List<Friend>) -> Unit) {
    // The name starts empty and may stay empty; it is passed to onDone as it is.
    var name by remember { mutableStateOf("") }
    // The picked ids are kept as a MutableState so FriendPickerContent can change them, and
    // `picked` reads the same state.
    val pickedState = remember { mutableStateOf(setOf<String>()) }
    var picked by pickedState
    // Only linked friends can be picked.
    val list = AppCore.friends.friends.filter { it.linked }
    Sheet(title, onDismiss) {
        if (askName) SCard("Group name") { SettingField("Name", hint = "Group chat", value = name) { name = it } }
        SCard("Friends", "Only friends you are connected with show up here. Everyone you pick gets the group privately.") { with(FriendPickerContent(list, pickedState)) { Content() } }
        // Enabled only once at least one friend is picked. The ids are turned back into Friend
        // objects from `list`, and onDone runs before onDismiss.
        BigButton(button, enabled = picked.isNotEmpty(), icon = "checkmark", onClick = {
            onDone(name, list.filter { it.id in picked }); onDismiss()
        })
    }
}
