/*
 * Two Compose views read the same PreRideCheck.items() list: a compact card with a chip grid that
 * pushes Dest.PreRide when tapped, and a full page that lists each check and pushes that check's
 * own destination. Both count WARN-level items, and that count picks the good or warn wording and
 * colour. The full page reads AppCore.rev so it recomposes when app state changes. The page shows
 * its closing button only when it was opened at start-up and is the sole stack entry.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.app.AppCore

/** Compact summary card of the pre-ride check; tapping it opens the full check. */
@Composable
fun PreRideCheckCard() {
    val items = PreRideCheck.items()
    // Only WARN items count here, so INFO items never make the card look unready.
    val warnings = items.count { it.level == CheckLevel.WARN }

    // Clip comes before clickable so the press ripple stays inside the rounded shape, and padding
    // comes after it so the whole card, padding included, takes taps.
    Column(
        Modifier
            .fillMaxWidth()
            .cardSurface()
            .clip(Look.shape(22f))
            .clickable { Nav.push(Dest.PreRide) }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Caption("PRE-RIDE CHECK", Modifier.weight(1f))
            // For example, 2 warnings reads "2 to look at" in the warn colour, and 0 reads "All
            // good".
            BodyText(
                if (warnings == 0) "All good" else "$warnings to look at",
                13f,
                FontWeight.Bold,
                if (warnings == 0) Pal.good else Pal.warn,
            )
            Ico("chevron.right", 12.dp, Pal.faint)
        }
        // perRow is the floor of (maxWidth + 8dp) / 112dp, with a floor of 1. For example, 328dp
        // gives 336 / 112 = 3 chips per row, and any width under 104dp would give 0 and is raised
        // to 1.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Chips are about 112dp wide with 8dp gaps.
            val perRow = maxOf(1, ((maxWidth + 8.dp) / 112.dp).toInt())
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The last chunk may be shorter; for example, 5 items at 3 per row give rows of 3
                // and 2.
                for (row in items.chunked(perRow)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (item in row) {
                            Row(
                                Modifier
                                    .weight(1f)
                                    .background(item.color.copy(alpha = 0.14f), CircleShape)
                                    .padding(horizontal = 9.dp, vertical = 7.dp),
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // INFO chips use a dim tint for the icon and text, but the
                                // background above still uses the item's own colour at 14% alpha.
                                val tint = if (item.level == CheckLevel.INFO) Pal.dim else item.color
                                Ico(item.icon, 12.dp, tint)
                                BodyText(item.short, 11.5f, FontWeight.Bold, tint, maxLines = 1)
                            }
                        }
                        // Pad the last row so chips keep the same width.
                        for (index in row.size until perRow) {
                            // In a row of 2 chips with perRow 3, one empty weighted box fills the
                            // third slot.
                            Box(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/** Full pre-ride check page. */
@Composable
fun PreRideCheckScreen() {
    // Read so the page recomposes when app state changes.
    AppCore.rev
    val items = PreRideCheck.items()
    val warnings = items.count { it.level == CheckLevel.WARN }

    SettingsPage("Pre-ride check", showBack = true) {
        // The title pluralises by count: 1 gives "1 thing to look at" and 3 gives "3 things to
        // look at".
        StatusHeroCard(
            icon = if (warnings == 0) "checkmark.seal.fill" else "exclamationmark.circle.fill",
            tint = if (warnings == 0) Pal.good else Pal.warn,
            title = if (warnings == 0) "Ready to ride" else "$warnings thing${if (warnings == 1) "" else "s"} to look at",
            detail = "Worked out from the GPS, battery, crash detection, fuel log and maintenance log.",
        )
        SCard(
            title = "Checks",
            footer = "Tap a check to open the page where you can sort it out.",
        ) {
            // A divider goes before every row except the first, so dividers sit only between
            // checks.
            items.forEachIndexed { i, it ->
                if (i > 0) SDivider()
                // PreRideCheck.destination maps each check's id to the page that handles it.
                SRow(Modifier.clickable { Nav.push(PreRideCheck.destination(it.id)) }) {
                    IconTile(it.icon, it.color)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        BodyText(it.title, 16f, FontWeight.SemiBold)
                        BodyText(it.detail, 13f, FontWeight.Normal, Pal.dim)
                    }
                    Ico("chevron.right", 12.dp, Pal.faint)
                }
            }
        }
        SCard("Before you go") {
            // The card's content scope is passed through as the receiver.
            PreRideLambdas.`lambda-1`(this)
        }
        SCard(
            "When the app opens",
            footer = "The check pops up each time you open QuateRel. Tap Done to skip it.",
        ) {
            PreRideLambdas.`lambda-2`(this)
        }

        // A stack size of 1 means this page is the only entry, as when it pops up at start-up.
        if (AppCore.preRideFromStart && Nav.stack.size == 1) {
            BigButton("Ready to ride", icon = "flag.checkered") {
                // The flag is cleared before popping so this condition no longer holds afterwards.
                AppCore.preRideFromStart = false
                Nav.pop()
            }
        }
    }
}
