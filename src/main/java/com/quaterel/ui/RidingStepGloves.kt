package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.Cfg

// `changed` runs after every setting this card writes.
@Composable
fun ColumnScope.RidingStepGloves(changed: () -> Unit) {
    // The flag is written before `changed` runs, so the callback sees the new value.
    SettingToggle("Gloves mode", "Bigger buttons", "hand.raised.fill",
        Sys.brown, Cfg.glovesMode) { Cfg.glovesMode = it; changed() }
}
