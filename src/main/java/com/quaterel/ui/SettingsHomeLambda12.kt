/*
 * Shows a fixed "Now in Battery saving" row that pushes Dest.BatterySaving onto Nav when tapped.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val SettingsHomeLambda12: @Composable ColumnScope.() -> Unit = {
        SNavRow(
            "Power saver",
            "Now in Battery saving",
            "bolt.slash.fill",
            Sys.green
        ) { Nav.push(Dest.BatterySaving) }
}
