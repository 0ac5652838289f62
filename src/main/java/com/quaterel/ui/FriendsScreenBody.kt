/*
 * Builds the friends page as a fixed sequence of cards inside the caller's column, and the order
 * of the calls below is the order on screen. It picks which optional cards appear from the
 * incoming and outgoing request lists, the group's active challenge and the riders in the group.
 * It keeps no state of its own: every MutableState and the challenge callback arrive as parameters
 * and are passed on to the list, share and scan helpers. Writes made by those helpers are
 * therefore visible to the caller.
 */
package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaterel.core.Friend
import com.quaterel.core.FriendNet
import com.quaterel.core.FriendStore
import com.quaterel.core.Moderation
import com.quaterel.core.RiderGroup
import com.quaterel.core.RiderStatus

/** The cards of the friends page: status, requests, friends, codes, riders in the group and settings. */
@Composable
internal fun ColumnScope.FriendsScreenBody(
    net: FriendNet,
    store: FriendStore,
    group: RiderGroup,
    all: List<Friend>,
    sorted: List<Friend>,
    ctx: Context,
    challenging: Friend?,
    onChallengingChange: (Friend?) -> Unit,
    here: Int,
    others: List<RiderStatus>,
    renamingState: MutableState<Friend?>,
    removingState: MutableState<Friend?>,
    reportingState: MutableState<ReportTarget?>,
    blockingState: MutableState<Friend?>,
    copiedState: MutableState<Boolean>,
    showQRState: MutableState<Boolean>,
    typedCodeState: MutableState<String>,
    addNoteState: MutableState<String>,
    confirmRenew: MutableState<Boolean>,
) {
    // State is owned by the caller, which also shows the sheets these rows open.
    // Only the header changes while friends are off. Every card below it still renders.
    if (Moderation.friendsOff) {
        // The moderation flag is checked first, so while it is set the friend count and online
        // summary are never shown.
        StatusHeroCard(
            icon = "hand.raised.fill",
            tint = Pal.bad,
            title = "Friends are off",
            detail = Moderation.friendsOffText(),
        )
    } else {
        // The tint turns to Pal.good as soon as here is above zero. The title pluralises by count,
        // so a list of 1 gives "1 friend" and a list of 3 gives "3 friends".
        StatusHeroCard(
            icon = "person.2.fill",
            tint = if (here > 0) Pal.good else Pal.accent,
            title = if (all.isEmpty()) "No friends yet"
            else "${all.size} friend${if (all.size == 1) "" else "s"}",
            detail = when {
                // Emptiness is tested before here, so an empty list shows the add hint whatever
                // here holds.
                all.isEmpty() -> "Add a friend with their code, or save riders you meet in a group."
                here > 0 -> "$here online now"
                else -> "None of them are online right now."
            },
        )
    }

    // The requests card is left out entirely when nothing is incoming, rather than shown empty.
    if (net.incoming.isNotEmpty()) {
        SCard(
            "Friend requests",
            "They see nothing of yours until you say yes.",
            content = incomingListScene(net),
        )
    }

    // challengeActive is nullable, and let skips the card when it is null and hands the non-null
    // value to the notice.
    group.challengeActive?.let { active ->
        SCard("Your challenge", content = challengeNoticeCard(active, group))
    }

    // This card has no title or subtitle, only the leaderboard content.
    SCard(content = friendsLeaderboardCard)

    SCard(
        "Your friends",
        "A green dot means online now, in a group with you or anywhere in the world. Use the menu to message, challenge or invite a friend to your group.",
        // Each row writes the caller's state, so the caller's sheets open from these rows. The
        // challenge target goes back through onChallengingChange instead.
        content = friendsListScene(all, sorted, group, net, onChallengingChange, renamingState, removingState, reportingState, blockingState),
    )

    SCard(
        "Your friend code",
        "Give this code to a mate and they can add you from anywhere. Anyone who has it can send you a request, but they see nothing of yours until you accept. Only share it with people you want as friends.",
    ) { ShareButtons(ctx, copiedState, showQRState) }

    SCard(
        "Add a friend",
        "Type or paste their code, or scan the QR code on their phone. They get a request and it can wait there until they open QuateRel.",
    ) { ScanSection(ctx, net, typedCodeState, addNoteState) }

    // The pending card appears only while net.outgoing has entries. Its content object is built
    // here and invoked with that object as the receiver.
    if (net.outgoing.isNotEmpty()) {
        SCard(
            "Waiting for an answer",
            "Requests wait for up to two weeks.",
        ) { with(OutgoingRequestsContent(net)) { invoke() } }
    }

    // others holds the group's other riders, and an empty list hides the card.
    if (others.isNotEmpty()) {
        SCard(
            "In your group now",
            "Tap Add to save a rider as a friend. If you both add each other, you stay connected after the ride.",
        ) { with(FriendsRidersContent(others, group)) { invoke() } }
    }

    // The subtitle reads net.status only when friends online is enabled. Otherwise it explains
    // that friends are still visible inside a group.
    SCard(
        "Settings",
        if (net.enabled) "Friends status: ${net.status}. Friends use the same free public relay as the rider group, scrambled so only you and your friends can read it."
        else "Friends online is off. You can still see friends in a group.",
    ) {
        FriendsScreenSettingsCard(net = net, store = store, confirmRenew = confirmRenew)
    }
}
