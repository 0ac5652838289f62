package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.AppCore
import com.quaterel.core.Fx
import com.quaterel.core.RiderStats

// Settings home screen: search field, then either the group cards, a
// "nothing matches" note, or the matching items as one result group.
@Composable
fun SettingsHomeScreen() {
    @Suppress("UNUSED_VARIABLE") val r = AppCore.rev
    var query by remember { mutableStateOf("") }
    var taps by remember { mutableIntStateOf(0) }   // header taps; 7 open the secret screen
    val groups = settingsGroups()
    val all = groups.flatMap { it.items }
    // A whitespace-only query counts as empty and shows the home cards.
    val q = query.trim().lowercase()
    val results = if (q.isEmpty()) emptyList()
    else {
        // every non-empty search word must appear in the item's text
        val words = q.split(" ").filter { it.isNotEmpty() }
        all.filter { item ->
            val text = (item.title + " " + item.subtitle + " " + item.keywords).lowercase()
            words.all { text.contains(it) }
        }
    }

    Page("Settings") {
        SearchField(query) { query = it }
        if (q.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                HeaderCard {
                    taps += 1
                    if (taps >= 7) {
                        // The count resets before navigating, so the next opening needs seven
                        // fresh taps.
                        taps = 0
                        Fx.haptic("success")
                        RiderStats.foundSecret()
                        Nav.push(Dest.Secret)
                    }
                }
                PreRideCheckCard()
                WeeklyGoalsHomeCard()
                QuickSwitches()
                RideProfilesStrip()
                for (g in groups) GroupCard(g)
            }
        } else if (results.isEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Ico("magnifyingglass", 30.dp, Pal.dim)
                Text("Nothing matches \"$query\"", color = Pal.dim, fontSize = 17.sp)
            }
        } else GroupCard(SGroup("Results", results))
    }
}
