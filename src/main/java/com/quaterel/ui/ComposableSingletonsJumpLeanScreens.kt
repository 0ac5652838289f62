package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Singleton composable lambdas shared by the jump and lean screens. */
internal object ComposableSingletonsJumpLeanScreens {
    /**
     * Each lambda is built once and shared, so it must capture no state.
     */
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        InfoNote("Jump detection is off. Turn it on under Laps and reminders > Jump log to start logging air automatically.")
    }

    internal val lambda_2: @Composable ColumnScope.() -> Unit = {
        InfoNote("Ride the bike and this fills in on its own — distance, air time, height and landing impact for every jump.")
    }

    internal val lambda_3: @Composable ColumnScope.() -> Unit = { HStack(gap = 6.dp, content = lambda_4) }

    /**
     * Unlike the others, this one takes a RowScope receiver.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = { FootnoteText("Your ride history isn't touched.") }

    internal val lambda_5: @Composable ColumnScope.() -> Unit = {}
}
