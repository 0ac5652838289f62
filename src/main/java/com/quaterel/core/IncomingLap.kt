package com.quaterel.core

/** A lap shared by another rider. */
data class IncomingLap(val name: String, val points: List<Pair<Double, Double>>)
