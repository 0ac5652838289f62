/*
 * Lists the outgoing friend requests held by a FriendNet. Each row shows the request's code,
 * formatted by FriendIdentity.prettyCode, and how long ago it was sent. The Cancel action hands
 * that same raw code back to net.cancelRequest, so the code serves as the request's key.
 */
package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.core.FriendIdentity
import com.quaterel.core.FriendNet

// --- Outgoing request rows, each with a cancel action ---
internal class OutgoingRequestsContent(private val net: FriendNet) {
    @Composable
    operator fun ColumnScope.invoke() {
        net.outgoing.forEachIndexed { idx, out ->
            if (idx > 0) SDivider()
            SRow {
                SettingLabel(
                    title = FriendIdentity.prettyCode(out.code),
                    subtitle = "Sent ${friendAgo(out.timeMs)}",
                    icon = "paperplane.fill", tint = Sys.gray,
                )
                BodyText(
                    "Cancel",
                    size = 13f,
                    weight = FontWeight.Bold,
                    color = Pal.bad,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { net.cancelRequest(out.code) }
                        .padding(4.dp),
                )
            }
        }
    }
}
