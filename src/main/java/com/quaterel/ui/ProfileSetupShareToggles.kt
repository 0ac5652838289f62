/*
 * Renders two settings switches bound to shared state, where each switch writes its state and the
 * matching stored preference. The stats switch also pushes the profile stats in a coroutine on the
 * given scope. The rides switch only updates its state and the store.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.quaterel.app.ProfileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProfileSetupShareToggles(
    private val scope: CoroutineScope,
    private val shareStats: MutableState<Boolean>,
    private val shareRides: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        var sStats by shareStats
        // Launched so the toggle callback returns without waiting for the push.
        SettingToggle("Show my stats", "Level, laps, distance, top speed, best air, streak", "chart.bar.fill", Sys.blue, sStats) { on ->
            sStats = on; ProfileStore.shareStats = on; scope.launch { pushProfileStats() }
        }
        SDivider()
        var sRides by shareRides
        SettingToggle("Post my rides", "Followers see them in their feed", "flag.checkered", Sys.green, sRides) { on ->
            sRides = on; ProfileStore.shareRidesOn = on
        }
    }
}
