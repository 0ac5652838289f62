/*
 * Builds the editor for the Speed screen's box layout, reading either the lap or the ride widget
 * list and size map from Cfg. It derives which boxes are on screen and which can still be added,
 * then feeds both lists to the preview, preset tiles, active list and add list. The editing mode
 * lives in one MutableState, rideState, which is handed to the list composables so the helpers
 * save, setWide and move write to the matching Cfg key. Every write ends with Bus.changed(), and
 * the next composition re-reads Cfg to show the result.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Cfg

/**
 * Faint white fill shared by the preview tiles and the round icon buttons.
 */
private val Color08 = Color.White.copy(alpha = 0.08f)

/** Editor for the boxes shown under the gauge on the Speed screen, kept
 *  separately for lap and ride mode. The gauge always sits at the top. */
@Composable fun SpeedLayoutScreen() {
    // Read only to track the app revision.
    AppCore.rev
    // Seeded from Cfg.rideMode only on first composition; flipping it here changes which layout is
    // edited, not Cfg.rideMode.
    val rideState = remember { mutableStateOf(Cfg.rideMode) }
    var ride by rideState
    // Both the list and its sizes come from the key pair of the mode being edited, so the two
    // modes never share a layout.
    val raw = if (ride) Cfg.speedWidgetsRide else Cfg.speedWidgets
    val sizeRaw = if (ride) Cfg.widgetSizesRide else Cfg.widgetSizes
    val sizes = SpeedWidget.sizes(sizeRaw)
    // Lap-only widgets are hidden in ride mode even if the stored ride list contains them.
    val onScreen = SpeedWidget.parse(raw).filter { !(ride && it.lapOnly) }
    // Every widget not already shown can be added, except lap-only ones in ride mode. So a widget
    // appears either on screen or in this list, never both.
    val addable = SpeedWidget.values().filter { it !in onScreen && !(ride && it.lapOnly) }
    // Only presets built for the current mode are offered.
    val presets = SpeedPreset.all.filter { it.ride == ride }

    SettingsPage("Speed screen") {
        StatusHeroCard(
            icon = "rectangle.grid.2x2.fill",
            tint = Pal.warn,
            title = "Speed screen",
            detail = "${onScreen.size} box${if (onScreen.size == 1) "" else "es"} under the gauge in " +
                "${if (ride) "ride" else "lap"} mode. Each mode keeps its own.",
        )
        // Setting ride recomposes the page, so every derived value above switches to the other
        // mode's keys.
        Segmented(listOf("lap" to "Lap mode", "ride" to "Ride mode"), if (ride) "ride" else "lap") {
            ride = it == "ride"
        }
        SCard(title = "Preview") { Preview(onScreen, sizes) }
        SCard("Quick layouts", "Tap one to swap in a ready-made set of boxes. You can still change them below.") {
            QuickLayouts(presets)
        }
        SCard(
            if (ride) "On screen in ride mode" else "On screen in lap mode",
            "The arrows move a box up or down, Small and Wide change its size (small boxes sit " +
                "two to a row), and the minus takes it off. The gauge is always at the top.",
        ) { SpeedSettingsActiveList(onScreen, sizes, rideState) }
        SCard("Add a box") { SpeedSettingsAvailableList(addable, onScreen, rideState) }
        SCard(
            "Extras",
            "The tip shows above the boxes when you're not on a lap. You can also hide it with the X " +
                "on the tip itself. The music buttons (previous, play or pause, next) show on the ride " +
                "notification while a ride is running and music is playing.",
        ) {
            ToggleRow("Show tips above the boxes", Cfg.showTips) { Cfg.showTips = it; Bus.changed() }
            ToggleRow("Music buttons", Cfg.lockMusic, padding = PaddingValues(0.dp)) {
                Cfg.lockMusic = it; Bus.changed()
            }
        }
        DashSettingsCard()
        // Resets both modes at once. Blank size strings make each widget fall back to its own
        // default width through isWide.
        ResetPageButton("the speed screen") {
            Cfg.speedWidgets = "riders,leaderboard,flag,topSpeed"
            Cfg.widgetSizes = ""
            Cfg.speedWidgetsRide = "topSpeed,distance,heading,battery,heat,jumps,nowPlaying"
            Cfg.widgetSizesRide = ""
            Cfg.showTips = true
            Cfg.lockMusic = true
            Cfg.dashRotate = 0
        }
    }
}

/**
 * The list is stored under the key of the mode being edited, then listeners are told the config
 * changed.
 */
internal fun save(editRide: MutableState<Boolean>, widgets: List<SpeedWidget>) {
    if (editRide.value) Cfg.speedWidgetsRide = SpeedWidget.encode(widgets)
    else Cfg.speedWidgets = SpeedWidget.encode(widgets)
    Bus.changed()
}

/** A stored size wins; otherwise the widget's own default width. */
internal fun Map<SpeedWidget, Boolean>.isWide(w: SpeedWidget): Boolean = this[w] ?: w.wide

/**
 * Copies into a new LinkedHashMap, so the receiver map is left untouched and existing entry order
 * is kept when encoding.
 */
internal fun Map<SpeedWidget, Boolean>.setWide(editRide: MutableState<Boolean>, w: SpeedWidget, wide: Boolean) {
    val updated = LinkedHashMap(this)
    updated[w] = wide
    val encoded = SpeedWidget.encodeSizes(updated)
    if (editRide.value) Cfg.widgetSizesRide = encoded
    else Cfg.widgetSizes = encoded
    Bus.changed()
}

/** Swaps the widget with its neighbour [by] places away, if that slot exists. */
internal fun move(onScreen: List<SpeedWidget>, editRide: MutableState<Boolean>, w: SpeedWidget, by: Int) {
    val list = onScreen.toMutableList()
    val from = list.indexOf(w)
    // Example: with w at index 2 and by = -1, to is 1 and the two neighbours swap. A missing
    // widget gives from = -1 and nothing is saved.
    val to = by + from
    // An out-of-range target, such as moving the first box up, is ignored without saving.
    if (from >= 0 && to >= 0 && to < list.size) {
        val moved = list[from]
        list[from] = list[to]
        list[to] = moved
        save(editRide, list)
    }
}


/** Miniature of the speed screen: the gauge, then the boxes paired as on the Speed tab. */
@Composable internal fun Preview(onScreen: List<SpeedWidget>, sizes: Map<SpeedWidget, Boolean>) {
    // Rows mirror the Speed tab. Example: A small, B wide, C small, D small, E small gives [A],
    // [B], [C, D], [E]. A wide box first flushes any waiting small box onto its own row.
    val rows = ArrayList<List<SpeedWidget>>()
    var half: SpeedWidget? = null
    for (w in onScreen) {
        val h = half
        if (sizes.isWide(w)) { if (h != null) rows += listOf(h); half = null; rows += listOf(w) }
        else if (h == null) half = w else { rows += listOf(h, w); half = null }
    }
    // A small box still waiting at the end gets a row to itself.
    half?.let { rows += listOf(it) }
    Column(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(6.dp), Alignment.CenterHorizontally) {
        // Circle outline standing in for the gauge, which always comes first.
        Box(Modifier.size(72.dp).border(5.dp, Pal.accent.copy(alpha = 0.5f), CircleShape))
        for (r in rows) Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
            for (w in r) Row(Modifier.weight(1f).background(Color08, Look.shape(8f)).padding(8.dp),
                Arrangement.spacedBy(6.dp), Alignment.CenterVertically) {
                Ico(w.icon, 14.dp, Pal.warn); BodyText(w.title, 12f, maxLines = 1)
            }
            // A lone small box gets an empty weighted partner, so it keeps half width instead of
            // stretching across the row.
            if (r.size == 1 && !sizes.isWide(r[0])) Box(Modifier.weight(1f))
        }
    }
}

/** One tile per preset; the one matching the stored layout is lit. */
@Composable internal fun QuickLayouts(presets: List<SpeedPreset>) {
    // Lights the first preset whose box list equals the stored list for its mode. An empty id
    // lights no tile when nothing matches.
    val cur = presets.firstOrNull { SpeedWidget.parse(if (it.ride) Cfg.speedWidgetsRide else Cfg.speedWidgets) == it.boxes }?.id ?: ""
    // Applies the tapped preset, looked up by its id.
    SettingTiles(presets.map { Triple(it.id, it.name, it.icon) }, cur) { id -> presets.firstOrNull { it.id == id }?.apply() }
}

/** A small round icon button with [word] under the icon. */
@Composable internal fun RoundIcon(s: String, enabled: Boolean = true, tint: Color = Pal.text, word: String, onClick: () -> Unit) {
    // A disabled button is drawn at 30% opacity and ignores taps. The minimum width keeps short
    // labels round.
    Column(
        Modifier
            .height(30.dp)
            .widthIn(min = 30.dp)
            .alpha(if (enabled) 1f else 0.3f)
            .background(Color08, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) { Ico(s, 12.dp, tint); BodyText(word, 10f, FontWeight.Bold, tint, maxLines = 1) }
}

/** Icon tile, title and an optional blurb for one widget. */
@Composable internal fun WidgetLabel(w: SpeedWidget, showBlurb: Boolean, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        IconTile(w.icon, Pal.warn)
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            BodyText(w.title, 15f)
            // The blurb line is only drawn when asked for.
            if (showBlurb) Text(w.blurb, color = Pal.dim, fontSize = 12.sp)
        }
    }
}
