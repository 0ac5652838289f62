/*
 * Holds two composable blocks for a Column: one lists the pending friend requests from
 * AppCore.net.incoming, and the other lists navigation rows to the social pages. Each request row
 * shows an icon, the name and a "Wants to be friends" line, followed by "No" and "Accept" buttons.
 * Each button hands its own request item to AppCore.net.decline or AppCore.net.accept.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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

internal object ComposableSingletonsSocialHub {
    val lambda1: @Composable ColumnScope.() -> Unit = @Composable {
        // The rows are built from this collection as it stands when the block composes.
        val incoming = AppCore.net.incoming
        // Dividers go only between rows. With three requests, indexes 1 and 2 each get one, so
        // there are two dividers and none above the first row.
        incoming.forEachIndexed { index, it ->
            if (index > 0) SDivider()
            SRow {
                IconTile("person.badge.plus", Sys.cyan)
                // The weight lets the name column take the width left over after the icon and both
                // buttons. With maxLines = 1, a long name cannot push the buttons out of the row.
                Column(Modifier.weight(1f)) {
                    BodyText(it.name, 16f, FontWeight.SemiBold, maxLines = 1)
                    BodyText("Wants to be friends", 12f, FontWeight.Medium, Pal.dim)
                }
                // The modifier order matters here. Clipping comes before clickable, so the touch
                // ripple is circular, and padding comes last, so the 8 dp is inside the tap area.
                BodyText(
                    "No",
                    14f,
                    FontWeight.Bold,
                    Pal.dim,
                    Modifier
                        .clip(CircleShape)
                        .clickable {
                            // Here `it` is the request item from forEachIndexed, since the
                            // clickable lambda has no parameter of its own.
                            AppCore.net.decline(it);
                        }
                        .padding(8.dp),
                )
                // The background is drawn after the clip and before the padding, so the accent
                // pill covers the 14 by 8 dp padding and matches the tap area.
                BodyText(
                    "Accept",
                    14f,
                    FontWeight.ExtraBold,
                    Color.Black,
                    Modifier
                        .clip(CircleShape)
                        .background(Pal.accent, CircleShape)
                        .clickable {
                            AppCore.net.accept(it);
                        }
                        .padding(
                            horizontal = 14.dp,
                            vertical = 8.dp,
                        ),
                )
            }
        }
    }
    /**
     * Each row pushes a destination onto Nav. Three rows use Dest.Page with a string key, and Chat
     * settings uses Dest.Chats. Blocked riders has no subtitle.
     */
    val lambda2: @Composable ColumnScope.() -> Unit = {
        SNavRow("Coach view", "Every rider's laps live", "list.bullet.clipboard.fill", Sys.orange) {
            Nav.push(Dest.Page("coachview"));
        }
        SDivider();
        SNavRow("Convoy mode", "Keep a line of riders together", "person.3.sequence.fill", Sys.orange) {
            Nav.push(Dest.Page("convoy"));
        }
        SDivider();
        SNavRow("Chat settings", "Pop-ups, read aloud, typing and read ticks", "bell.badge.fill", Sys.pink) {
            Nav.push(Dest.Chats);
        }
        SDivider();
        SNavRow("Blocked riders", null, "hand.raised.fill", Sys.red) {
            Nav.push(Dest.Page("blocked"));
        }
    }
}
