/*
 * Adds the gloves-mode toggle, which shows Cfg.glovesMode and writes the new value back to it on
 * each change.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

internal val SettingsHomeLambda3: @Composable ColumnScope.() -> Unit = {
        SettingToggle(
            "Gloves mode",
            "Bigger buttons, asks before a reset",
            "hand.raised.fill",
            Sys.orange,
            Cfg.glovesMode,
            { v -> Cfg.glovesMode = v; Unit }
        )
}
