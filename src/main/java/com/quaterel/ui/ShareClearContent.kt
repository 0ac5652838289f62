/*
 * Offers two actions: sending the user's own pins to the group, and asking to delete all pins.
 * Sending schedules one HazardStore.share call per pin and reports a status line through
 * shareText. Deleting only sets confirmClear, so the actual clearing is left to whatever reads
 * that state.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaterel.core.Bus
import com.quaterel.core.Core
import com.quaterel.core.HazardStore

@Composable
internal fun ColumnScope.ShareClearContent(
    shareText: MutableState<String?>,
    confirmClear: MutableState<Boolean>,
) {
    SettingButton(
        "Send my pins to the group",
        "Your own pins, the newest 40",
        "paperplane.fill",
        Sys.cyan,
    ) {
        val mine = HazardStore.mineToShare()
        // Stagger the sends 250 ms apart
        mine.forEachIndexed { i, pin ->
            Core.later(i * 250L) { HazardStore.share(pin) }
        }
        // The message is set right away, before any of the delayed sends have run.
        shareText.value =
            if (mine.isEmpty()) {
                "You haven't dropped any pins of your own."
            } else {
                "Sending ${mine.size} pin${if (mine.size == 1) "" else "s"}."
            }
        Bus.changed()
    }
    SDivider()
    SettingButton("Delete all pins", null, "trash.fill", Sys.red, destructive = true) {
        // Nothing is deleted here; this only asks for confirmation.
        confirmClear.value = true
    }
}
