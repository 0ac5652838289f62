package com.quaterel.core

/** A thing you can set a weekly target on. */
enum class GoalKind(val title: String, val icon: String, val defaultTarget: Double) {
    RIDES("Rides", "calendar", 2.0),
    HOURS("Riding time", "clock.fill", 2.0),
    DISTANCE("Distance", "road.lanes", 50.0),
    LAPS("Laps", "flag.checkered", 30.0),
    /**
     * Lap time is in seconds and, unlike the other kinds, is met by going at or under the target.
     */
    LAP_TIME("Lap time", "stopwatch.fill", 70.0);

    /** Target bounds and step, in this goal's unit (or seconds for lap time). */
    val min: Double get() = when (this) {
        RIDES -> 1.0; HOURS -> 0.5; DISTANCE -> 5.0; LAPS -> 5.0; LAP_TIME -> 15.0
    }
    val max: Double get() = when (this) {
        RIDES -> 14.0; HOURS -> 40.0; DISTANCE -> 1000.0; LAPS -> 500.0; LAP_TIME -> 600.0
    }
    /**
     * The half-second lap-time step matches how add() rounds a new lap-time target.
     */
    val step: Double get() = when (this) {
        RIDES -> 1.0; HOURS -> 0.5; DISTANCE -> 5.0; LAPS -> 5.0; LAP_TIME -> 0.5
    }
}
