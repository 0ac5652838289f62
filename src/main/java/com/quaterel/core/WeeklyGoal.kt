package com.quaterel.core

/** A weekly goal: a kind and its target. */
data class WeeklyGoal(val id: String, val kind: GoalKind, var target: Double)
