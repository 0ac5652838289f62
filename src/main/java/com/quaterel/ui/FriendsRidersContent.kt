/*
 * Draws one row for each rider in the given list. Each row shows an avatar, the rider's name, a
 * second line and an ADD pill. The second line is the rider's live card from the group if one
 * exists, otherwise their bike. Tapping ADD goes through addGroupFriend, which looks up the card
 * on the app-wide AppCore.group rather than on the group passed to the rows.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.app.AppCore
import com.quaterel.core.Fx
import com.quaterel.core.RiderGroup
import com.quaterel.core.RiderStatus

/** Saves a group rider as a friend and sends them your code, as the friend-suggestion banner does. */
internal fun addGroupFriend(r: RiderStatus) {
    val g = AppCore.group
    // The card is looked up by rider id and may be absent. The friend is stored before the group
    // is told, so if addFromGroup throws, groupFriendAdded never runs.
    AppCore.friends.addFromGroup(r.id, r.name, r.color, r.bike, g.cards[r.id])
    g.groupFriendAdded(r.id)
}

// --- Rider rows: avatar + name + live card line or bike + Add ---
internal class FriendsRidersContent(
    private val others: List<RiderStatus>,
    private val group: RiderGroup,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Dividers go only between rows. For three riders, indices 1 and 2 each get one, which
        // makes two dividers, and an empty list draws nothing.
        others.forEachIndexed { idx, p ->
            if (idx > 0) SDivider()
            SRow {
                RiderAvatar(color = p.color, name = p.name, size = 36, online = true)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // A rider with an empty name is labelled "Rider".
                    BodyText(
                        p.name.ifEmpty { "Rider" },
                        size = 16f, weight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // A live card wins over the bike. The bike line appears only when there is no
                    // card and the bike is neither null nor empty. With neither, the column holds
                    // just the name.
                    val live = group.cards[p.id]
                    if (live != null) {
                        BodyText(
                            cardLine(live), size = 11f, weight = FontWeight.SemiBold,
                            color = Pal.accent,
                            maxLines = 1,
                        )
                    } else if (!p.bike.isNullOrEmpty()) {
                        BodyText(
                            p.bike ?: "", size = 12f, weight = FontWeight.Normal,
                            color = Pal.dim,
                        )
                    }
                }
                // Modifier order shapes the pill. Clipping before background makes the fill
                // circular, and padding placed after clickable lies inside the tap target.
                CapText(
                    "ADD",
                    size = 12f, weight = FontWeight.ExtraBold, color = Color.Black, tracking = 0.6f,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Pal.accent)
                        .clickable {
                            addGroupFriend(p)
                            // The haptic fires only after addGroupFriend returns normally.
                            Fx.haptic("success")
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}
