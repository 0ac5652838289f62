package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun SGroupCard(s: SGroup) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Pal.cardBg, RoundedCornerShape(Look.radius(14f).dp))
            .border(1.dp, Pal.cardBorder, RoundedCornerShape(Look.radius(14f).dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        s.items.forEachIndexed { i, it ->
            HomeRow(it)
            // Dividers go only between rows, so a card with one row or none gets no hairline, and
            // an empty items list leaves just the bordered card.
            if (i < s.items.size - 1) {
                Divider(
                    color = Pal.hairline,
                    thickness = Look.hairline,
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(x = 68.dp)
                )
            }
        }
    }
}

@Composable
private fun HomeRow(item: SItem) {
    // Clickable comes before padding, so the whole padded row, not just its content, responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { item.open() }
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(
                    Brush.verticalGradient(listOf(item.color, item.color.copy(alpha = 0.78f))),
                    RoundedCornerShape(Look.radius(9f).dp)
                ),
            contentAlignment = Alignment.Center
        ) { IconOrText(item.icon, 17.dp, Color.White) }

        // Title + subtitle
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            BodyText(item.title, 16f, FontWeight.SemiBold, Color.White, maxLines = 1)
            // An empty subtitle is skipped rather than drawn blank, so a title-only row keeps no
            // gap below the title.
            if (item.subtitle.isNotEmpty()) {
                BodyText(item.subtitle, 12f, FontWeight.Medium, Pal.dim, maxLines = 1)
            }
        }

        // A trailing view and trailing text can both appear, the view first; an empty trailing
        // string draws nothing.
        item.trailingView?.invoke()
        item.trailing?.let { trailing ->
            if (trailing.isNotEmpty()) {
                BodyText(trailing, 14f, FontWeight.SemiBold, item.trailingColor ?: Pal.dim, maxLines = 1)
            }
        }

        // The badge shows only for positive counts; zero or negative hides it.
        if (item.badge > 0) {
            Box(
                modifier = Modifier
                    .background(Pal.bad, CircleShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart
            ) { NumText(item.badge.toString(), 13f, FontWeight.ExtraBold, Color.White) }
        }

        // The chevron is drawn on every row, whatever trailing content it has.
        Ico("chevron.right", 12.dp, Pal.faint)
    }
}
