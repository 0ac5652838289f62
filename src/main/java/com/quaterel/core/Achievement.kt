package com.quaterel.core

/**
 * check may get null stats and must handle that.
 */
class Achievement(
    val id: String,
    val title: String,
    val detail: String,
    val icon: String,
    val xp: Int,
    val check: (RideTotals, RiderStats?) -> Boolean,
)
