package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Cfg
import com.quaterel.core.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun sessionSubtitle(session: Session): String {
    val dateText = formatSessionDate(session.start)
    if (!session.isRide) {
        val summary = workoutSummary(session)
        // A session that is not a ride shows the date alone when there is no workout summary.
        return if (summary != null) {
            "$summary  ·  $dateText"
        } else {
            dateText
        }
    }

    // A missing distance or speed is dropped, not shown as blank; with neither, only the date
    // remains.
    val distLine = session.distanceMiles?.let { dist -> "${formatDistanceMiles(dist)} mi" }
    val speedLine = session.averageSpeedMph?.let { avgMph -> "${formatSpeedMph(avgMph)} mph" }
    return listOfNotNull(distLine, speedLine, dateText).joinToString(separator = "  ·  ")
}

@Composable
fun RideCardScreen(session: Session) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Start based on session type
    val showMap = remember(session.id) { mutableStateOf(!session.isRide) }

    // Remembered so the layer drawn into and the one read on share stay the same object across
    // recompositions.
    val cardLayer = rememberGraphicsLayer()

    // Rider identity shown on the card.
    val riderLine = listOf(Cfg.riderName, Cfg.riderBike)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString("  ·  ")

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier.drawWithContent {
                // Every draw re-records the card into cardLayer, so sharing captures what is
                // currently on screen, including the route toggle's state.
                cardLayer.record {
                    this@drawWithContent.drawContent()
                }
                // Recording alone paints nothing; without this the card would be invisible while
                // still being captured.
                drawLayer(cardLayer)
            },
            contentAlignment = Alignment.TopStart,
        ) {
            RideCardView(
                session = session,
                showMap = showMap.value,
                riderLine = riderLine,
            )
        }
    }

    SCard(
        footer = "The route shows the shape of where you rode. Switch it off before sharing if you'd rather keep that to yourself.",
    ) {
        SettingToggle(
            label = "Show the route",
            symbol = "map.fill",
            color = Sys.teal,
            isOn = showMap.value,
            onChange = { showMap.value = it },
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(Look.shape(16f))
            .background(
                Brush.verticalGradient(
                    listOf(Pal.accent, Pal.accent.copy(alpha = 0.82f))
                ),
                Look.shape(16f),
            )
            .clickable { shareRideCard(scope, cardLayer, context) },
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ico("square.and.arrow.up", 17.dp, Color.Black)
        BodyText("Share the card", 17f, FontWeight.ExtraBold, Color.Black)
    }
}

private fun shareRideCard(scope: CoroutineScope, cardLayer: GraphicsLayer, context: Context) {
    // The scope belongs to the composition, so leaving the screen cancels a pending share.
    scope.launch {
        // toImageBitmap suspends, which is why this runs in a coroutine and not in the click
        // handler.
        val bitmap = cardLayer.toImageBitmap()
        // If saving yields no URI, the share is dropped with no message to the user.
        val uri = ShareCard.save(context, bitmap) ?: return@launch
        ShareCard.share(context, uri, Cfg.shareMessage)
    }
}
