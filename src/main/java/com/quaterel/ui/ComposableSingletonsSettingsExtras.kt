/*
 * Holds three composable column bodies for extra settings pages: one shows FindRidersView, one
 * shows MyProfileView, and one shows a note that the page is not on Android yet.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsExtras {
    internal val lambda1: @Composable ColumnScope.() -> Unit = {
        FindRidersView()
    }

    internal val lambda2: @Composable ColumnScope.() -> Unit = {
        MyProfileView()
    }

    internal val lambda3: @Composable ColumnScope.() -> Unit = {
        Note("This page is not on Android yet.")
    }
}
