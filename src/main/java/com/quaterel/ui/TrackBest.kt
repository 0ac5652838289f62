package com.quaterel.ui

/** The best on one track. */
internal class TrackBest(
    val name: String,
    val best: Double,
    val dateMs: Long,
    val rides: Int,
    val ideal: Double?,
    val history: List<Pair<Double, Double>>,
)
