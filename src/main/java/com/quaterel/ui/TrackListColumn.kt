/*
 * Draws one row per track inside the caller's column, showing whether the track is active, whether
 * its start line is set, how many sessions belong to it and its best lap. Each row has two tap
 * targets: the left part passes the track id to tracker.selectTrack, and the pill on the right
 * hands the whole track to onMenu. Sessions are matched to a track by trackId each time this
 * composes, so rides is scanned once per track.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Session
import com.quaterel.core.Track
import com.quaterel.core.Tracker
import com.quaterel.core.fmtLap

// The track rows, each with a "…" button that opens the row's menu.
@Composable internal fun ColumnScope.TrackList(
    tracks: List<Track>, rides: List<Session>,
    activeId: String?, recording: Boolean, tracker: Tracker, onMenu: (Track) -> Unit,
) {
    // A divider goes only before rows after the first, so n tracks get n−1 dividers, and an empty
    // list draws nothing.
    tracks.forEachIndexed { i, t ->
        if (i > 0) SDivider()
        // If no session has this track's id, ss is empty and the row shows "0 sessions".
        val ss = rides.filter { it.trackId == t.id }
        // Sessions without a bestLap are dropped before taking the smallest value. If none remain,
        // best is null and the "Best" part is left out of the summary.
        val best = ss.mapNotNull { it.bestLap }.minOrNull()
        // This one flag picks both the filled checkmark and the accent colour.
        val isActive = t.id == activeId
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selecting a track is disabled in test mode (recording).
            Row(
                Modifier.weight(1f).clickable(enabled = !recording) { tracker.selectTrack(t.id) },
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Ico(if (isActive) "checkmark.circle.fill" else "circle", 22.dp,
                    if (isActive) Pal.accent else Sys.gray)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    BodyText(t.name, 17f, FontWeight.Bold)
                    // Null parts are removed and the rest are joined with four spaces, e.g. "No
                    // start line    2 sessions" when there is no best lap. The text is cut to one
                    // line.
                    BodyText(
                        listOfNotNull(
                            if (t.hasLine) "Start line set" else "No start line",
                            "${ss.size} sessions",
                            best?.let { "Best " + fmtLap(it) },
                        ).joinToString("    "),
                        13f, FontWeight.Normal, Pal.dim, maxLines = 1,
                    )
                }
            }
            // The menu button sits outside the selection row and ignores recording, so the menu
            // stays reachable while selecting is disabled. Tapping it only tells onMenu which track
            // the menu is for.
            Row(Modifier.height(34.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f))
                .clickable { onMenu(t) }.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Ico("ellipsis", 15.dp, Color.White); BodyText("More", 13f, FontWeight.Bold, Color.White, maxLines = 1)
            }
        }
    }
}
