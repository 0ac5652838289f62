package com.quaterel.ui

import com.quaterel.app.SharedRide
import kotlin.comparisons.compareValues

// Newest shared ride first; entries without a ride count as created at 0.
private fun SharedRideCreatedComparator() =
    Comparator<Pair<String, SharedRide?>> { a1, a2 -> compareValues(a2.second?.created ?: 0L, a1.second?.created ?: 0L) }
