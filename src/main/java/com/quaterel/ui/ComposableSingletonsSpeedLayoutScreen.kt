/*
 * Shows two setting toggles bound to Cfg flags. Each change stores the new value in Cfg, then
 * calls Bus.changed so listeners read the updated flag.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.Bus
import com.quaterel.core.Cfg

internal object ComposableSingletonsSpeedLayoutScreen {
    val lambda1: @Composable ColumnScope.() -> Unit = {
        SettingToggle("Daily riding tip", "Above the boxes between laps", "lightbulb.fill", Sys.yellow, Cfg.showTips) {
            Cfg.showTips = it;
            Bus.changed();
        }
        SDivider();
        SettingToggle("Music buttons on the lock screen", "While a ride runs", "music.note", Sys.red, Cfg.lockMusic) {
            Cfg.lockMusic = it;
            Bus.changed();
        }
    }
}
