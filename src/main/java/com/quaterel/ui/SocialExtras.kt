/*
 * Moderation screens in Compose. ReportSheet lets the user pick a reason, then either send the
 * report through Moderation.sendReport or share the same text through Export.shareText. Blocking
 * the sender happens only when the sheet's Done action runs. BlockedRidersScreen reads blocked
 * pairs from AppCore.friends and unblocks by code. BannedPage and FullBanScreen both show
 * Moderation.banLine() after their own fixed wording. All report state is local remember state, so
 * it resets when the sheet leaves composition.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaterel.app.AppCore
import com.quaterel.app.Export
import com.quaterel.core.FriendIdentity
import com.quaterel.core.Moderation

// Report a message to the developer, and the blocked-riders list.

private val reportReasons = listOf("Spam", "Rude or abusive", "Pretending to be someone else", "Something else")

/**
 * The sheet's Done action blocks the sender only if the toggle is still on, then dismisses.
 * Closing the sheet through onDismiss alone never blocks.
 */
@Composable
fun ReportSheet(target: ReportTarget, onDismiss: () -> Unit) {
    val net = AppCore.net
    // The default equals the first entry of reportReasons, so a checkmark shows before any tap.
    var reason by remember { mutableStateOf("Spam") }
    var alsoBlock by remember { mutableStateOf(true) }
    // Only the strings "sending" and "sent" are compared below. Any other value acts as idle.
    var sendState by remember { mutableStateOf("idle") } // idle, sending, sent
    var note by remember { mutableStateOf("") }
    val context = LocalContext.current
    // The fallback is used in the heading and is also passed as the reported name. With an empty
    // target.name, both the sent and the shared report say "this rider".
    val who = target.name.ifEmpty { "this rider" }
    Sheet("Report", onDismiss, done = "Done", onDone = {
        if (alsoBlock) net.blockSender(target.code, target.name)
        onDismiss()
    }) {
        SCard("Why are you reporting $who?") {
            reportReasons.forEachIndexed { i, line ->
                if (i > 0) SDivider()
                SRow(Modifier.clickable { reason = line }) {
                    BodyText(line, size = 16f, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    if (reason == line) Ico("checkmark", 16.dp, Pal.accent)
                }
            }
        }
        SCard(null, "Your report goes to the QuateRel developer. It includes their name, friend code and anonymous device ID, the message you picked, the last 50 messages of that chat, and your own friend code. The developer reads it and decides what to do.") {
            SettingToggle("Also block them", "Hides their messages and requests", "hand.raised.fill", Sys.red, alsoBlock) { alsoBlock = it }
            SDivider()
            // The switch is checked before sendState, so turning reports off hides even the "sent"
            // confirmation.
            if (Moderation.isOff("reports")) {
                SRow { Text("Reports aren't available right now.", color = Pal.dim, fontSize = 14.sp) }
            } else if (sendState == "sent") {
                SRow { Text("Thanks. The report is on its way to the developer.", color = Pal.dim, fontSize = 14.sp) }
            } else {
                SettingButton(if (sendState == "sending") "Sending..." else "Send report",
                    "To the QuateRel developer", "paperplane.fill", Sys.orange) {
                    // This stops a second tap from starting another send while one is in flight.
                    if (sendState == "sending") return@SettingButton
                    // Clearing note removes the last error as soon as a retry starts.
                    sendState = "sending"; note = ""
                    // A null error counts as success. Any error text puts the button back to idle
                    // and shows that text in red underneath.
                    Moderation.sendReport(who, target.code, reason, target.message, target.context) { error ->
                        if (error == null) sendState = "sent" else { sendState = "idle"; note = error }
                    }
                }
            }
            if (note.isNotEmpty()) {
                SDivider()
                SRow { BodyText(note, size = 13f, weight = FontWeight.SemiBold, color = Pal.bad, modifier = Modifier.weight(1f)) }
            }
            SDivider()
            // This button sits outside the reports check, so sharing still works when sending is
            // off or already done. It uses the same fields as sendReport.
            SettingButton("Share the report instead", "Send it yourself as a text", "square.and.arrow.up", Sys.blue) {
                Export.shareText(context, Moderation.reportText(who, target.code, reason, target.message, target.context))
            }
        }
    }
}

@Composable
fun BlockedRidersScreen() {
    // The value is read and discarded. The blocked list is then fetched fresh from the store on
    // every composition.
    AppCore.rev
    val store = AppCore.friends
    // Each entry is used as a pair: first is the friend code, shown through prettyCode and passed
    // to unblock, and second is the displayed name.
    val blocked = store.getBlockedList()
    SettingsPage("Blocked riders") {
        SCard("Blocked riders", "Blocked riders can't send you friend requests, and their messages in group chats are hidden. Unblock someone to let them back in. They are never told.") {
            // On an empty list only this row shows, because forEachIndexed draws nothing.
            if (blocked.isEmpty()) SEmptyRow("hand.raised.fill", "Nobody is blocked.")
            blocked.forEachIndexed { i, rider ->
                if (i > 0) SDivider()
                SRow {
                    SettingLabel(rider.second, FriendIdentity.prettyCode(rider.first), "hand.raised.fill", Sys.red)
                    Text("Unblock", color = Pal.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { store.unblock(rider.first) }.padding(8.dp))
                }
            }
        }
    }
}

/**
 * Shows the ban inside a normal settings page. FullBanScreen covers the whole screen instead.
 */
@Composable
fun BannedPage(title: String) {
    SettingsPage(title) {
        Text("Access removed. ${Moderation.banLine()}", color = Pal.bad, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A full-screen take-over shown when the developer has removed access; it swallows taps so nothing behind it can be used. */
@Composable
fun FullBanScreen() {
    // The empty tap detector consumes taps, and the full-size background hides what lies
    // underneath.
    Box(
        Modifier.fillMaxSize().background(Pal.bg).pointerInput(Unit) { detectTapGestures {} },
        contentAlignment = Alignment.Center
    ) {
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Ico("hand.raised.fill", 56.dp, Pal.bad)
            BodyText("Access removed", size = 24f, weight = FontWeight.ExtraBold, color = Pal.text, align = TextAlign.Center)
            // The same banLine() text follows a fixed sentence here, as in BannedPage, so both ban
            // views give matching details.
            BodyText("The QuateRel developer has removed your access to the app. ${Moderation.banLine()}",
                size = 15f, weight = FontWeight.Normal, color = Pal.dim, align = TextAlign.Center)
        }
    }
}
