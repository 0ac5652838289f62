package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Session
import com.quaterel.core.SetupInfo
import com.quaterel.core.Units
import com.quaterel.core.profileStats

@Composable
private fun ElevationCard(session: Session) {
    // When profileStats gives null, the card returns before emitting anything, so the whole
    // elevation section is absent, not shown empty.
    val es = profileStats(session.profile) ?: return
    Column(
        Modifier.card(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Caption("ELEVATION (BEST LAP)")
            // The weighted spacer pushes the trailing text to the row's right edge.
            Spacer(Modifier.weight(1f))
            BodyText(
                "Climb ${Units.dist(es.climb)}  ·  Range ${Units.dist(es.range)}",
                size = 13f,
                weight = FontWeight.SemiBold,
                color = Pal.dim,
                maxLines = 1
            )
        }
        ElevationChart(session.profile)
    }
}

@Composable
private fun SetupCard(session: Session, onClick: () -> Unit) {
    Column(
        Modifier.card(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Caption("SETUP & NOTES")
            Spacer(Modifier.weight(1f))
            // Clipping before clickable keeps the press ripple inside the rounded corners.
            BodyText(
                "Edit",
                size = 15f,
                weight = FontWeight.Bold,
                color = Pal.accent,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onClick)
            )
        }
        BodyText(
            SetupInfo.summary(session.setup),
            size = 15f,
            weight = FontWeight.Normal,
            color = Pal.text
        )
        // A null setup or null notes both become an empty string, which hides the notes line;
        // whitespace-only notes are still shown.
        val notes = session.setup?.notes.orEmpty()
        if (notes.isNotEmpty()) BodyText(notes, size = 15f, weight = FontWeight.Normal, color = Pal.dim)
    }
}
