/*
 * Supplies two fixed composable lambdas for the friends screen: a column card holding a single
 * navigation row, and a row slot that prints the app identity.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.quaterel.app.AppCore

/**
 * Tapping the row pushes Dest.Page("airtime") onto Nav instead of opening a screen here.
 */
internal val friendsLeaderboardCard: @Composable ColumnScope.() -> Unit = {
    SNavRow(
        title = "Airtime leaderboard",
        subtitle = "Biggest jump this week",
        icon = "trophy.fill",
        tint = Sys.pink,
        onClick = { Nav.push(Dest.Page("airtime")) },
    )
}

/**
 * maxLines = 1 stops a long pretty-printed identity from wrapping onto a second line at this 26sp
 * size.
 */
internal val friendsIdentityRow: @Composable RowScope.() -> Unit = {
    Text(
        AppCore.identity.pretty(),
        color = Color.White,
        fontSize = 26.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
    )
}
