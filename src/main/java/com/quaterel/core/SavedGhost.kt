package com.quaterel.core

/** A saved ghost lap: its lap time and its own copy of the points. */
class SavedGhost(val lap: Double, val points: List<LapPoint>)
