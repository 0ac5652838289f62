/*
 * Builds an offline map screen whose map is an Android view drawn by the app, with Compose buttons
 * layered on top. One OfflineState is shared: the view's factory receives it, and the Follow and
 * Reset buttons change its follow, pan and zoom fields. The AndroidView update block reads those
 * fields and AppCore.rev, then invalidates the view so it redraws. OfflineMapScreen puts this view
 * inside a settings page, followed by a colour legend and usage hints.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.quaterel.app.AppCore

private fun Color.toArgbInt(): Int = toArgb()

@Composable
fun OfflineTrackView(modifier: Modifier = Modifier, focusLostId: String? = null) {
    // Read only so that this composable recomposes when AppCore.rev changes.
    AppCore.rev
    // remember keeps a single OfflineState across recompositions, so the view and the buttons
    // share it.
    val state = remember { OfflineState() }
    // AndroidView calls its factory only when it creates the view, so focusLostId is passed in at
    // that point; later changes must arrive through the update block.
    Box(modifier.clip(Look.shape(22f))) {
        AndroidView(
            factory = { ctx -> OfflineMapView(ctx, state, focusLostId) },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                AppCore.rev; state.follow; state.panX; state.panY; state.zoom
                view.invalidate()
            },
        )
        Column(
            Modifier.align(Alignment.TopEnd).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // Toggling follow also clears the pan offsets, so switching follow on starts with no
            // drag offset left over.
            MapRoundButton(if (state.follow) "location.fill" else "location", "Follow", {
                state.follow = !state.follow
                state.panX = 0f
                state.panY = 0f
            })
            // Reset also turns follow off and sets zoom back to 1, unlike the Follow button.
            MapRoundButton("arrow.up.left.and.arrow.down.right", "Reset", {
                state.follow = false
                state.panX = 0f
                state.panY = 0f
                state.zoom = 1f
            })
        }
    }
}

@Composable
private fun MapRoundButton(icon: String, word: String, onClick: () -> Unit) {
    // Clipping before background and clickable keeps the pill shape for both. Padding comes after
    // clickable, so the padded area is also tappable.
    Row(
        Modifier.height(42.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f), CircleShape).clickable { onClick() }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Ico(icon, 18.dp, Color.White)
        BodyText(word, 14f, FontWeight.Bold, Color.White, maxLines = 1)
    }
}

@Composable
fun OfflineMapScreen(focusLostId: String? = null) {
    AppCore.rev
    SettingsPage("Offline map", scroll = true) {
        StatusHeroCard("map.fill", Sys.teal, "Offline map",
            "Drawn by the app, so it works with no signal and no map tiles.")
        // A fixed 440dp height gives the map a bounded size inside the scrolling page.
        OfflineTrackView(Modifier.fillMaxWidth().height(440.dp), focusLostId = focusLostId)
        // The row scrolls sideways so the six legend entries stay on one line.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Legend(Pal.accent, "You"); Legend(Sys.cyan, "Riders")
            Legend(Sys.purple, "Lost rider")
            Legend(Sys.red, "Rider down")
            Legend(Sys.orange, "Hazards")
            Legend(Sys.green, "Trail start")
        }
        Caption("Pinch to zoom, drag to move, tap the arrow to follow you again. " +
            "The pale outline is your best lap on this track.")
    }
}
