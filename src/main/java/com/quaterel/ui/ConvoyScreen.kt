/*
 * Builds the convoy settings page from shared app state. It reads AppCore's group and the Cfg
 * flags, works out a headline and a detail line, then lays out a status card with the on/off
 * toggle and a card for the rider's place. Only while convoy mode is on does it add an ordered
 * rider list and a regroup card. The toggle passes the new value to group.setConvoyOn and then
 * calls AppCore.settingsChanged. OrderRow draws one entry from group.getConvoyOrder.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.ConvoyEntry
import com.quaterel.core.Units

@Composable
fun ConvoyScreen() {
    // Read so the screen recomposes when the app state changes.
    AppCore.rev
    val group = AppCore.group

    val on = Cfg.convoyOn
    val notice = group.convoyNotice

    // Branch order matters: while convoy mode is off, any pending notice is ignored. A notice with
    // a null title falls back to the same text as the calm state.
    val headline = when {
        !on -> "Convoy mode is off"
        notice != null -> notice.title ?: "Convoy is together"
        else -> "Convoy is together"
    }
    // A notice takes precedence over the group-off and empty checks. The count adds one to the
    // riders list size, so two entries read "3 riders in the convoy".
    val detail = when {
        !on -> "Switch it on to keep a line of riders together."
        notice != null -> notice.subtitle
        !Cfg.groupOn -> "Turn the rider group on first."
        group.riders.isEmpty() -> "Nobody else is connected yet."
        else -> "${group.riders.size + 1} riders in the convoy."
    }

    // The order is fetched on every composition, even with convoy mode off, but it is only
    // displayed inside the on branch below.
    val order = group.getConvoyOrder()

    SettingsPage(title = "Convoy mode") {
        StatusHeroCard(
            icon = "person.3.sequence.fill",
            tint = when {
                // Same precedence as the headline, so the colour always matches the text shown.
                !on -> Sys.gray
                notice != null -> Sys.orange
                else -> Pal.good
            },
            title = headline,
            detail = detail,
            isOn = on,
            onToggle = { value -> group.setConvoyOn(value); AppCore.settingsChanged() },
        )

        SCard(
            title = "Your place",
            footer = "The leader goes first and the sweep rides last. " +
                "The leader hears when the group stretches out. Everyone " +
                "else hears when they fall behind the leader. Every rider " +
                "needs convoy mode on.",
            content = convoySettingsCard,
        )

        if (on) {
            SCard(
                title = "In order",
                footer = "Worked out from how far each rider is from the leader, " +
                    "so it needs a leader to be right.",
            ) {
                // With exactly one entry, the empty row appears and that single entry is still
                // listed beneath it.
                if (order.size <= 1) {
                    SEmptyRow(symbol = "person.3.fill", text = "Nobody else is connected yet.")
                }
                order.forEachIndexed { i, rider ->
                    if (i > 0) SDivider()
                    OrderRow(i, rider)
                }
            }

            SCard(
                title = "Regroup",
                footer = "The leader marks a spot when the convoy stops. Everyone " +
                    "with convoy mode on sees how far it is, and you hear when " +
                    "everyone has arrived.",
            ) {
                // Non-lead riders see either the point text or an empty-state row. The lead sees
                // the point text when one exists and otherwise goes straight to the buttons.
                if (group.regroup != null) {
                    SInfoRow(symbol = "mappin.and.ellipse", value = group.regroupText())
                } else if (Cfg.convoyRole != "lead") {
                    SEmptyRow(symbol = "mappin.and.ellipse", text = "No regroup point. The leader can set one.")
                }

                if (Cfg.convoyRole == "lead") {
                    // The divider appears only when the point text sits above the buttons.
                    if (group.regroup != null) SDivider()
                    SettingButton(
                        title = "Regroup here",
                        subtitle = "Everyone sees where you stopped",
                        icon = "mappin.and.ellipse",
                        tint = Sys.cyan,
                        onClick = { group.sendRegroup() }
                    )
                    SDivider()
                    SettingButton(
                        title = "Let's go",
                        subtitle = "Clears the regroup point",
                        icon = "flag.fill",
                        tint = Sys.green,
                        onClick = { group.sendRegroupGo() }
                    )
                }
            }
        }
    }
}

@Composable
private fun OrderRow(i: Int, rider: ConvoyEntry) {
    SRow {
        Box(
            modifier = Modifier.width(26.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Positions are shown one-based, so index 0 prints 1.
            NumText(
                "${i + 1}",
                size = 15f,
                weight = FontWeight.ExtraBold,
                color = Pal.dim,
            )
        }
        Box(
            Modifier
                .size(12.dp)
                .background(hexColor(rider.color), CircleShape)
        )
        BodyText(
            rider.name,
            size = 16f,
            weight = if (rider.isMe) FontWeight.ExtraBold else FontWeight.SemiBold,
            maxLines = 1,
        )
        // Roles other than lead and sweep get no chip.
        when (rider.role) {
            "lead" -> Chip("LEAD", color = Pal.good)
            "sweep" -> Chip("SWEEP", color = Sys.blue)
        }
        // The weighted empty box takes up the leftover width, pushing the distance column to the
        // trailing edge.
        Box(Modifier.weight(1f))
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            val away = rider.away
            // A missing distance, or one of 1.0 or less, counts as being at the front. In that
            // case only the lead gets "front" and other riders show just their speed. The text
            // turns orange once the distance exceeds Cfg.convoyGap: with a gap of 200, 250 is
            // orange and 150 is white.
            if (away != null && away > 1.0) {
                BodyText(
                    Units.dist(away) + " back",
                    size = 14f,
                    weight = FontWeight.Bold,
                    color = if (away > Cfg.convoyGap) Sys.orange else Color.White,
                )
            } else if (rider.role == "lead") {
                BodyText("front", size = 14f, weight = FontWeight.Bold, color = Pal.dim)
            }
            // Speed is shown on every row, whatever the distance branch.
            Text(Units.speed(rider.kmh), color = Pal.dim, fontSize = 12.sp)
        }
    }
}
