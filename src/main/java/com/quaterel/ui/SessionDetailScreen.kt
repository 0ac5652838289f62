package com.quaterel.ui

import com.quaterel.app.AppCore
import com.quaterel.core.Bus
import com.quaterel.core.Fx
import com.quaterel.core.GhostStore
import com.quaterel.core.RiderStats
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.Units
import java.text.DateFormat
import java.util.Date

fun fmtDateTime(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

fun fmtDateOnly(ms: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ms))

/** Average speed while actually rolling (km/h); 0 when ride time is 5 s or less. */
private fun rideAverageKmh(s: Session): Double {
    val sec = rideSeconds(s)
    // Example: 1000 m over 200 s is 5 m/s, times 3.6 gives 18 km/h.
    return if (sec > 5) s.distanceM / sec * 3.6 else 0.0
}

/** "TOP " followed by the upper-cased speed unit: caption above a ride's top-speed number. */
private fun topLabel(): String = "TOP ${Units.speedUnit().uppercase()}"

/**
 * Toggles a lap's dropped flag (thrown-out / keep), re-picks the fastest non-dropped lap,
 * persists, and feeds the ghost side-effects. For a ride, throwing a lap out still
 * re-picks the best lap but touches no ghost. Laps of the live session go through
 * the tracker's toggleDropped instead.
 */
private fun toggleDrop(s: Session, i: Int) {
    if (i !in s.laps.indices) return
    val tracker = AppCore.tracker
    // Live laps belong to the tracker, so it does the toggle and returns early.
    if (tracker.lap.sessionId == s.id && i < tracker.lap.laps.size) {
        tracker.toggleDropped(i)
        return
    }
    val el = s.laps[i]
    val newDropped = !el.dropped
    var laps = s.laps.mapIndexed { idx, l -> if (idx == i) l.copy(dropped = newDropped) else l }
    // Null when every lap is dropped, so no lap gets marked best; on equal times the earliest lap
    // wins.
    val best = laps.withIndex().filter { !it.value.dropped }.minByOrNull { it.value.seconds }?.index
    laps = laps.mapIndexed { idx, l -> l.copy(best = idx == best) }
    SessionStore.update(s.copy(laps = laps))
    if (!s.test && !s.isRide()) {
        if (!newDropped) {
            // A path needs at least two points to be offered as a ghost.
            if (el.path.size > 1) GhostStore.offer(s.trackId, el.seconds, el.path)
        } else {
            GhostStore.lapThrownOut(s.trackId, el.seconds)
        }
        // Reload because offering or throwing out may change the track's ghost.
        tracker.lap.loadGhost()
    }
    RiderStats.evaluate()
    Bus.changed()
    Fx.haptic("medium")
}
