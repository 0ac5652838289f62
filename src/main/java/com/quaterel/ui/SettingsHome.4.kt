package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Fx

// The ride profile strip: a row of one-tap setup cards, with a
// confirmation dialog for the chosen profile.
@Composable
private fun RideProfilesStrip() {
    // A non-null value opens the confirm dialog below. Tapping a card only stages the profile
    // here, and nothing is applied until the user confirms.
    val pending = remember { mutableStateOf<RideProfile?>(null) }
    // Held only for this composition and starts empty. After the strip leaves composition, the
    // last applied profile shows the clock instead of the check until it is applied again.
    var activeId by remember { mutableStateOf("") }
    val tracker = AppCore.tracker

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Caption("ONE-TAP SETUPS", Modifier.padding(start = 6.dp))
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (p in RideProfile.all) {
                // Clip comes before clickable so the ripple keeps the rounded card shape. Padding
                // comes after it, so the padded area still takes taps.
                Column(
                    modifier = Modifier
                        .width(138.dp)
                        .cardSurface(18f)
                        .clip(Look.shape(18f))
                        .clickable { pending.value = p }
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight fills the row, which pushes the badge to the trailing edge.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Icon tile lit with the profile's
                            // color.
                            val tile = p.color
                            Box(
                                Modifier
                                    .size(32.dp)
                                    .background(
                                        Brush.verticalGradient(listOf(tile, tile.copy(alpha = 0.78f))),
                                        RoundedCornerShape(9.dp),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Ico(p.icon, 17.dp, Color.White)
                            }
                        }
                        // The badge: green check once
                        // applied, a clock once it's the
                        // last applied profile.
                        if (Cfg.lastRideProfile == p.id) {
                            // The check needs both a match with the stored profile and an apply
                            // made from this strip.
                            if (activeId == p.id) {
                                Ico("checkmark.circle.fill", 14.dp, Pal.good)
                            } else {
                                Ico("clock.arrow.circlepath", 14.dp, Pal.dim)
                            }
                        }
                    }
                    BodyText(p.name, 14f, FontWeight.ExtraBold, maxLines = 1)
                    BodyText(p.blurb, 11f, FontWeight.Medium, Pal.dim, maxLines = 1)
                }
            }
        }
    }

    // Apply confirmation. The dialog names what it changes
    // and calls out the one real side effect.
    val p = pending.value
    if (p != null) {
        // For example, changes ["Units", "Map"] gives "This switches: Units, Map."
        var summary = "This switches: ${p.changes.joinToString(", ")}."
        // The warning appears only when a session is running and the ride mode would actually
        // change.
        if (tracker.sessionRunning && p.rideMode != Cfg.rideMode) {
            summary += " The session that's running now is ended and saved."
        }
        summary += " Everything else stays as it is."
        // Both callbacks clear the staged profile, and that is what closes the dialog.
        ConfirmDialog(
            title = "Set up for ${p.name.lowercase()}?",
            message = summary,
            confirmLabel = "Set it up",
            destructive = false,
            onConfirm = {
                p.apply()
                activeId = p.id
                Fx.haptic("success")
                pending.value = null
            },
            onDismiss = { pending.value = null },
        )
    }
}
