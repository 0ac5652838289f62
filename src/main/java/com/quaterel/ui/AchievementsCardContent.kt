package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quaterel.core.RideTotals

// The achievements card: current and best-ever weekly streaks plus the
// best daily streak, a streak nudge, and the streak calendar.
@Composable
fun ColumnScope.AchievementsCardContent(totals: RideTotals) {
    // Each hero stat takes an equal share of the row.
    Row(
        modifier = Modifier.padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the current streak is tinted, and only while it is above zero.
        HeroStat("WEEKS NOW", "${totals.currentWeekStreak}", Modifier.weight(1f),
            if (totals.currentWeekStreak > 0) Pal.accent else Color.White)
        HeroStat("BEST WEEKS", "${totals.weekStreak}", Modifier.weight(1f))
        HeroStat("BEST DAYS", "${totals.dayStreak}", Modifier.weight(1f))
    }
    SDivider()
    // "Keep it going" nudge, with a hint about the next weekly-streak badge
    // folded in.
    val nextWeekBadge = listOf(3, 8, 12).firstOrNull { it > totals.weekStreak }
    // The hint is based on the best-ever streak, not the current one. With weekStreak 5 the next
    // badge is 8; at 12 or more no threshold is left and the hint is empty.
    val nextHint = nextWeekBadge?.let { " Next badge at $it weeks in a row." } ?: ""
    // The zero-streak case is checked first, so the other two branches only ever show a positive
    // week count.
    when {
        totals.currentWeekStreak == 0 -> SInfoRow(
            "flame",
            "No streak right now. Ride this week to start one.",
            Sys.gray,
        )
        totals.rodeThisWeek -> SInfoRow(
            "flame.fill",
            "You've ridden this week, so your ${totals.currentWeekStreak}-week streak is safe.$nextHint",
            Pal.accent,
        )
        else -> SInfoRow(
            "exclamationmark.triangle.fill",
            "Ride before the week ends to keep your ${totals.currentWeekStreak}-week streak going.$nextHint",
            Sys.orange,
        )
    }
    // Streak calendar, sitting flush under the nudge.
    Box(
        modifier = Modifier.padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        StreakCalendar(rideDays())
    }
}
