/*
 * Supplies one ColumnScope block with a toggle showing Cfg.usageOn. Each change stores the new
 * value, then calls Bus.changed().
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Bus
import com.quaterel.core.Cfg

internal object PrivacyScreenLambdas {
    val `lambda-1`: @Composable ColumnScope.() -> Unit = {
        SettingToggle(
            "Anonymous usage count", "One small count a day", "chart.bar.fill",
            Sys.mint, Cfg.usageOn,
            onChange = { Cfg.usageOn = it; Bus.changed() },
        )
    }
}
