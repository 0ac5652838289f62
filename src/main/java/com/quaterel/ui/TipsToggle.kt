/*
 * Card with one switch bound to Cfg.showTips; a change stores the new flag and then calls
 * extrasStepChanged.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Cfg

@Composable
internal fun ColumnScope.TipsToggle() {
    SCard {
        SettingToggle("Tips on screen", null, "lightbulb.fill", Sys.yellow,
            Cfg.showTips) { Cfg.showTips = it; extrasStepChanged() }
    }
}
