/*
 * Draws the header row of the fine-tuning section: a label with subtitle and icon, then a chevron
 * whose direction follows the shared showTuning state.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class CrashSettingsFineTuningRow(private val showTuning: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        SettingLabel(
            "Fine tuning", "Hit strength, stillness, siren time", "slider.horizontal.3",
            Sys.gray
        )
        // This row only reads showTuning, so the chevron points up while it is true; changing the
        // value is left to the state's holder.
        Ico(
            if (showTuning.value) "chevron.up" else "chevron.down",
            12.dp, Pal.faint
        )
    }
}
