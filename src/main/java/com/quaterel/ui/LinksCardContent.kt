/*
 * Lays out three tappable link rows in a column, each with a title, subtitle, icon and tint, and
 * each tap passes the given context and a fixed address to open.
 */
package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The three reference links: VicEmergency, CFA and the Bureau of Meteorology. */
@Composable
fun ColumnScope.LinksCardContent(ctx: Context) {
    SettingLink(
        title = "VicEmergency",
        subtitle = "Warnings, incidents and fire danger",
        icon = "exclamationmark.triangle.fill",
        tint = Sys.red,
    ) { open(ctx, "https://www.emergency.vic.gov.au") }
    // Dividers go only between rows, so this function adds none after the last link.
    SDivider()
    SettingLink(
        title = "CFA",
        subtitle = "Fire danger ratings and Total Fire Bans",
        icon = "flame.fill",
        tint = Sys.orange,
    ) { open(ctx, "https://www.cfa.vic.gov.au") }
    SDivider()
    SettingLink(
        title = "Bureau of Meteorology",
        subtitle = "Forecasts and weather warnings",
        icon = "cloud.sun.fill",
        tint = Sys.blue,
    ) { open(ctx, "https://www.bom.gov.au") }
}
