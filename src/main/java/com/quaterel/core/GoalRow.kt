package com.quaterel.core

/** A goal together with its progress. */
class GoalRow(val goal: WeeklyGoal, val progress: GoalProgress)
