/*
 * Lists the network's incoming friend requests as card rows, with a divider between each pair of
 * rows.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.FriendNet

internal fun incomingListScene(net: FriendNet): @Composable ColumnScope.() -> Unit = {
    for ((i, r) in net.incoming.withIndex()) {
        if (i > 0) SDivider()
        RequestRow(r)
    }
}
