/*
 * Card with a single switch bound to Cfg.groupOn; each change stores the value before calling
 * extrasStepChanged.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

@Composable
internal fun ColumnScope.RiderGroupToggle() {
    SCard {
        SettingToggle("Turn on rider group", null, "person.3.fill", Sys.purple,
            Cfg.groupOn) { Cfg.groupOn = it; extrasStepChanged() }
    }
}
