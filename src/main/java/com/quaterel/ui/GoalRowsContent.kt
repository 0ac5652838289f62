/*
 * Renders each weekly goal as an editable row and turns taps into GoalStore calls. Deletes and
 * target changes go straight to the store; the rows only change when the caller passes a new goals
 * list. Distance targets go through displayedTarget and storedTarget, so the stepper works in the
 * display unit while the store keeps km.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

import com.quaterel.core.GoalKind
import com.quaterel.core.GoalStore
import com.quaterel.core.RangeUnits
import com.quaterel.core.WeeklyGoal

/**
 * Weekly-goal rows of the Goals card. Each row shows a colored-gradient icon tile, the goal title and a delete button,
 * followed by a stepper line; targets step by [GoalKind.step], clamped to [GoalKind.min]/[GoalKind.max].
 * An empty placeholder row is shown when there are no goals.
 */
private fun goalColor(k: GoalKind): Color = when (k) {
    // The when has no else branch, so a new GoalKind value needs its own color here.
    GoalKind.RIDES -> Sys.blue
    GoalKind.HOURS -> Sys.purple
    GoalKind.DISTANCE -> Sys.green
    GoalKind.LAPS -> Sys.orange
    GoalKind.LAP_TIME -> Sys.red
}

@Composable
internal fun ColumnScope.GoalRowsContent(goals: List<WeeklyGoal>) {
    // Dividers are drawn only before rows after the first, so n goals give n−1 dividers.
    goals.forEachIndexed { i, g ->
        if (i > 0) SDivider()
        Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), Arrangement.spacedBy(10.dp), Alignment.Start) {
            Row(
                Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val c = goalColor(g.kind)
                // The tile fades from the full kind color to 80% alpha, behind a 13dp white icon.
                Box(
                    Modifier.size(28.dp).background(Brush.verticalGradient(listOf(c, c.copy(alpha = 0.8f))), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Ico(g.kind.icon, 13.dp, Color.White)
                }
                // weight(1f) lets the title take the leftover width, which pushes the trash button
                // to the row's end.
                BodyText(g.kind.title, 17f, FontWeight.Bold, modifier = Modifier.weight(1f))
                TrashButton(30) { GoalStore.remove(g.id) }
            }
            // Distance targets are stepped in the displayed unit and converted back to km before storing.
            val distance = g.kind == GoalKind.DISTANCE
            // The step and clamp use the displayed value, so for distance the kind's step, min and
            // max count in display units. For example, with target 3, step 1 and min 1, decrement
            // stores 2; at target 1, max(1, 0) keeps 1.
            StepperLine(
                GoalStore.title(g),
                { GoalStore.setTarget(g.id, storedTarget(distance, max(g.kind.min, displayedTarget(distance, g.target) - g.kind.step))) },
                { GoalStore.setTarget(g.id, storedTarget(distance, min(g.kind.max, displayedTarget(distance, g.target) + g.kind.step))) },
            )
        }
    }
    // The loop above draws nothing for an empty list, so this placeholder is the only content
    // then.
    if (goals.isEmpty()) SEmptyRow("target", "No goals. Add one below.")
}

private fun displayedTarget(distance: Boolean, target: Double): Double =
    if (distance) RangeUnits.displayed(target) else target

private fun storedTarget(distance: Boolean, value: Double): Double =
    if (distance) RangeUnits.km(value) else value
