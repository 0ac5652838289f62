/*
 * Renders the saved-friends list as card content. Each row's actions go to the challenge callback
 * or set a caller-held state, and confirmation notes from the group and friend network are
 * appended at the end.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaterel.app.AppCore
import com.quaterel.core.Friend
import com.quaterel.core.FriendNet
import com.quaterel.core.RiderGroup

/**
 * The empty message depends on all, but the rows come from sorted. Reporting puts the friend's
 * shown name, code (empty when null) and recent chat text into a ReportTarget.
 */
internal fun friendsListScene(
    all: List<Friend>, sorted: List<Friend>, group: RiderGroup, net: FriendNet,
    onChallenge: (Friend?) -> Unit, renaming: MutableState<Friend?>,
    removing: MutableState<Friend?>, reporting: MutableState<ReportTarget?>,
    blocking: MutableState<Friend?>
): @Composable ColumnScope.() -> Unit = {
    if (all.isEmpty()) SEmptyRow("person.2", "Nobody saved yet.")
    for ((i, f) in sorted.withIndex()) {
        // Dividers go only between rows, never before the first.
        if (i > 0) SDivider()
        FriendRow(
            f, inGroup(group, f),
            { onChallenge(f) }, { renaming.value = f }, { removing.value = f },
            { reporting.value = ReportTarget(f.shown, f.code ?: "", null, AppCore.chats.recentText(f.id)) },
            { blocking.value = f }
        )
    }
    if (group.challengeSent.isNotEmpty()) { SDivider(); NoteRow("checkmark.circle.fill", group.challengeSent) }
    if (net.sentNote.isNotEmpty()) { SDivider(); NoteRow("checkmark.circle.fill", net.sentNote) }
}
