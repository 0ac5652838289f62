/*
 * Composables for a session's detail page: Content stacks a ride's header, route map, stats, setup
 * card and numbered lap list. SessionDetailScreen keeps dialog flags in remembered state and
 * passes Content a callback that opens the setup sheet. sessionSubtitle builds a one-line summary
 * joined by " · ", with different parts for rides and other sessions.
 */
package com.quaterel.ui

// Left out of the build: the ride page's second Content (RideHeader/RouteMap/StatsGrid/LapLine),
// the by-session SessionDetailScreen and sessionSubtitle; SessionDetailScreen.kt holds the one copy.

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Fx
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.SetupInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.quaterel.core.FuelRange
import com.quaterel.core.Ruig
import com.quaterel.core.RuigReport
import com.quaterel.core.RiderStats
import com.quaterel.core.Units
import com.quaterel.core.averageLap
import com.quaterel.core.cleanLaps
import com.quaterel.core.consistencyScore
import com.quaterel.core.fmtClock
import com.quaterel.core.fmtFuelUsed
import com.quaterel.core.fmtLap
import com.quaterel.core.idealLap
import com.quaterel.core.warmupLapCount
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import com.quaterel.core.Cfg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The summary, map, stats and lap table of a ride. */
@Composable
private fun Content(session: Session, onEdit: () -> Unit)
{
    RideHeader(session)

    SectionHeader(title = "The line")
    // The map gets both the raw points and the laps at a fixed 260 dp height.
    RouteMap(points = session.points, laps = session.laps, height = 260.dp)
    Spacer(Modifier.height(16.dp))

    StatsGrid(session)
    Spacer(Modifier.height(16.dp))

    SetupCard(setup = session.setup, onEdit = onEdit)
    Spacer(Modifier.height(16.dp))

    // The detail text is the lap count, so a ride with 12 laps shows "12".
    SectionHeader(title = "Laps", detail = "${session.laps.size}")

    val laps = session.laps

    // With no laps, a placeholder card is shown instead of an empty table.
    if (laps.isEmpty())
    {
        Card(modifier = Modifier.fillMaxWidth())
        { Text("No laps this ride", style = GroupedFooter) }
    }
    else
        Card(modifier = Modifier.fillMaxWidth())
        {
            // Row numbers are one-based (index 0 shows as lap 1). A Rule is drawn only between
            // rows, so 3 laps get 2 dividers.
            laps.forEachIndexed { i, lap ->
                LapLine(number = i + 1, lap = lap, session = session)
                if (i < laps.size - 1) Rule()
            }
        }

    SectionHeader(title = "Tap a lap for the inputs it was driven on.")

    Spacer(Modifier.height(16.dp))

}

@Composable
fun SessionDetailScreen(session: Session) {
    // remember keeps these flags across recompositions, and both start false, so no dialog shows
    // at first.
    var showDelete by remember { mutableStateOf(false) }
    var showSetup by remember { mutableStateOf(false) }
    // The draft starts from the session's setup, or from a default SetupInfo when the session has
    // none.
    val setupDraft by remember { mutableStateOf(session.setup ?: SetupInfo()) }

    // The trailing lambda is Content's onEdit, so tapping edit on the setup card opens the sheet
    // below.
    Content(session) { showSetup = true }

    if (showDelete) {
        // The dismiss callback clears the flag, which removes the alert on the next recomposition.
        ConfirmAlert(
            "Delete this session?",
            { showDelete = false },
            destructive = true
        )
    }

    if (showSetup) {
        // The sheet closes itself by clearing showSetup.
        SetupSheet(setupDraft) { showSetup = false }
    }
}

internal fun sessionSubtitle(session: Session): String {
    val dateText = formatSessionDate(session.start)
    // A session that is not a ride shows its workout summary before the date, or the date alone
    // when the summary is null.
    if (!session.isRide) {
        val summary = workoutSummary(session)
        return if (summary != null) {
            "$summary  ·  $dateText"
        } else {
            dateText
        }
    }

    // For rides, distance and speed are each dropped when null, and listOfNotNull skips them. A
    // ride with a distance but no speed gives "<distance> mi · <date>".
    val distLine = session.distanceMiles?.let { dist -> "${formatDistanceMiles(dist)} mi" }
    val speedLine = session.averageSpeedMph?.let { avgMph -> "${formatSpeedMph(avgMph)} mph" }
    return listOfNotNull(distLine, speedLine, dateText).joinToString(separator = "  ·  ")
}
