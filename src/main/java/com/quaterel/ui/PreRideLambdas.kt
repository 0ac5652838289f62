/*
 * Supplies two ColumnScope blocks for the pre-ride screen: three fixed safety tips split by
 * dividers, and a toggle bound to Cfg.preRideOnOpen.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.Bus
import com.quaterel.core.Cfg

internal object PreRideLambdas {
    val `lambda-1`: @Composable ColumnScope.() -> Unit = {
        SInfoRow("iphone", "Mount the phone where it can see the sky, screen facing you.")
        SDivider()
        SInfoRow("person.wave.2.fill", "Tell someone where you're riding and when you'll be back.")
        SDivider()
        SInfoRow("drop.fill", "Water, a charged phone and your gear. Helmet on.")
    }

    /**
     * The toggle shows the current Cfg.preRideOnOpen value. A change writes the new value back
     * first, then calls Bus.changed().
     */
    val `lambda-2`: @Composable ColumnScope.() -> Unit = {
        SettingToggle(
            "Show this when the app opens", null, "checklist", Pal.blue,
            Cfg.preRideOnOpen,
            onChange = { Cfg.preRideOnOpen = it; Bus.changed() },
        )
    }
}
