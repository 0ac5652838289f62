/*
 * Builds a composable screen that summarizes one year of saved rides and lets the user share it as
 * an image. Each composition reads the session list from SessionStore, derives the distinct years
 * of non-test rides newest first, and keeps the user's choice in remembered state. A YearSummary
 * and a rendered bitmap card are cached with remember, keyed on year and session count, so they
 * are rebuilt only when those keys change. When the card exists it is shown, shared through
 * Export, and followed by up to four tracks from the summary.
 */
package com.quaterel.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.app.AppCore
import com.quaterel.app.Export
import com.quaterel.core.Ruig
import com.quaterel.core.SessionStore
import com.quaterel.core.YearSummary
import com.quaterel.core.fmtLap
import com.quaterel.core.ruigYearLine

import java.util.Calendar

// Year in Review: a summary of one year of saved rides, rendered as a shareable card
// with the top tracks of that year listed below it.
@Composable fun YearInReviewScreen() {
    AppCore.rev // re-read when rides change
    val ctx = LocalContext.current
    val sessions = SessionStore.list()
    val rides = sessions.filter { !it.test }

    // Default to the most recent year that has rides, falling back to the current year
    // when there are none.
    val years = rides.map { yearOf(it.startMs) }.distinct().sortedDescending()
    // Stays null until a segment is tapped, so the default year keeps following new data until the
    // user makes a choice.
    var picked by remember { mutableStateOf<Int?>(null) }
    val year = picked ?: years.firstOrNull() ?: Calendar.getInstance().get(Calendar.YEAR)

    // The key is the session count, not the content, so a change that keeps the same number of
    // sessions reuses the cached summary.
    val summary = remember(year, sessions.size) { YearSummary.make(year, sessions) }
    // One shareable card for the whole year.
    val accentArgb = Pal.accent.toArgb()
    val ruigLine = if (Ruig.enabled) ruigYearLine(summary) else null
    // Changing the accent colour or toggling Ruig changes a key and re-renders the card; ruigLine
    // is null while Ruig is disabled.
    val card: Bitmap? = remember(Triple(year, sessions.size, accentArgb), ruigLine) {
        if (summary.rides > 0) YearCard.render(summary, ruigLine, accentArgb) else null
    }

    SettingsPage("Year in review", showBack = true) {
        // The picker appears only when rides span at least two distinct years; its string values
        // are parsed back to Int on selection.
        if (years.size > 1)
            Segmented(years.map { it.toString() to it.toString() }, year.toString()) { picked = it.toInt() }

        when {
            card == null -> SCard {
                SEmptyRow("calendar.badge.clock", "No rides saved for $year yet.")
            }
            else -> {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Image(card.asImageBitmap(), contentDescription = "My $year on the dirt",
                        modifier = Modifier.fillMaxWidth())
                }
                BigButton("Share my year", Pal.accent, Modifier.fillMaxWidth(),
                    icon = "square.and.arrow.up") { Export.shareImage(ctx, "quaterel-$year.png", card) }

                // Keeps at most the first four tracks in the order the summary gives, or fewer
                // when the year has fewer.
                val topTracks = summary.tracks.take(4)
                if (topTracks.isNotEmpty()) {
                    SCard("Tracks in $year") {
                        topTracks.forEachIndexed { i, t ->
                            if (i > 0) SDivider()
                            SRow {
                                Box(Modifier.weight(1f)) {
                                    BodyText(t.name, 15f, FontWeight.SemiBold, Pal.text, maxLines = 1)
                                }
                                BodyText("${t.laps} laps", 12.5f, FontWeight.Normal, Pal.dim)
                                // No lap time is shown for a track whose best is null.
                                t.best?.let { NumText(fmtLap(it), 15f, FontWeight.Bold, Pal.good) }
                            }
                        }
                    }
                }
            }
        }

        Caption("Worked out from your saved rides. Test rides don't count.",
            modifier = Modifier.padding(horizontal = 6.dp))
    }
}

/**
 * Uses the device's default time zone, so a ride just after midnight on New Year's Day counts
 * toward the new year.
 */
private fun yearOf(ms: Long): Int = Calendar.getInstance().run { timeInMillis = ms; get(Calendar.YEAR) }
