package com.quaterel.core

/** A badge: check reads the ride totals and the rider's stats. */
class Achievement(
    val id: String,
    val title: String,
    val detail: String,
    val icon: String,
    val xp: Int,
    val check: (RideTotals, RiderStats) -> Boolean,
)
