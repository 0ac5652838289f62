/*
 * Lists three navigation rows, for Friends, Chats and the convoy page, each with a short badge.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

@Composable
fun ColumnScope.GroupLinksCard(count: Int, unread: Int) {
    // A zero count or zero unread gives an empty badge; the convoy row shows On only while
    // Cfg.convoyOn is set.
    SNavRow("Friends", "Saved riders, cards and challenges", "person.2.fill",
        Sys.pink, if (count == 0) "" else "$count") { Nav.push(Dest.Friends) }
    SDivider()
    SNavRow("Chats", "Ride group chat, friends, group chats", "bubble.left.and.bubble.right.fill",
        Sys.blue, if (unread == 0) "" else "$unread") { Nav.push(Dest.Chats) }
    SDivider()
    SNavRow("Convoy mode", "Stay together, regroup", "person.3.sequence.fill",
        Sys.orange, if (Cfg.convoyOn) "On" else "") { Nav.push(Dest.Page("convoy")) }
}
