package com.quaterel.core

import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Test mode: drive simulated fixes into the Tracker instead of real GPS.
 *
 * With a saved test path of at least three points the simulated lap follows it; without one
 * it circles a fixed centre. Recorded rides can also be replayed. Fixes are generated every
 * ~100 ms.
 */
class TestDriver(private val tracker: Tracker) {

    // Circle fallback centre/radius.
    private val centerLat = 37.33
    private val centerLon = -122.03
    private val radius = 95.0

    var speedKmh: Double
        get() = Db.store.getDouble("testSpeedKmh", 36.0)
        set(v) {
            Db.store.putDouble("testSpeedKmh", v); Bus.changed()
        }
    var testMode = false
        set(on) {
            // Setting the current value again must not reset the tracker or overwrite the stashed
            // line with the test line.
            if (on == field) return
            // Switching test mode also ends a running replay.
            var autoEnded = false
            if (replaying) { replaying = false; replayFixes = emptyList(); autoEnded = true }
            tracker.reset()
            // Any pending sim or replay callback still holds the old token and stops on its next
            // tick.
            token++
            if (on) {
                // Stash the current line and track; they are restored when test mode ends.
                stashedLine = tracker.lap.line
                stashedId = TrackLink.id
                stashedName = TrackLink.name
                // Test laps run without the real line and track.
                tracker.lap.clearLine()
                TrackLink.id = null
                TrackLink.name = null
                // This must be true before the first callback runs, or the chain ends at once.
                field = true
                tracker.lap.testMode = true
                angle = 0.0; distance = 0.0; factor = 1.0
                simStep(token)
                AppLog.log("test", "Test mode on.")
            } else {
                field = false
                tracker.lap.testMode = false
                tracker.lap.line = stashedLine
                TrackLink.id = stashedId
                TrackLink.name = stashedName
                stashedLine = null
                AppLog.log("test", "Test mode off.")
            }
            // Back to the real clock after an interrupted replay.
            if (autoEnded) Clock.source = { System.currentTimeMillis() }
            tracker.lap.loadGhost()
            Bus.changed()
        }
    private var stashedLine: StartLine? = null
    private var stashedId: String? = null
    private var stashedName: String? = null
    var replaying = false
        private set
    var replayProgress = 0.0
        private set
    /**
     * Real GPS stays blocked during a replay as well, because a replay runs in test mode.
     */
    val blocksRealGps: Boolean get() = testMode

    // Closed path the simulated lap follows, stored as JSON in the key-value store.
    var path: List<Pair<Double, Double>>
        get() {
            val s = Db.store.getString("testPath") ?: return emptyList()
            // A missing or unparsable path reads as empty, which selects the circle.
            val a = Json.parseOrNull(s) as? List<*> ?: return emptyList()
            return a.mapNotNull { p ->
                val l = p as? List<*>; if (l == null || l.size < 2) null
                else (l[0] as Number).toDouble() to (l[1] as Number).toDouble()
            }
        }
        set(v) {
            // An empty list removes the key instead of storing "[]".
            Db.store.putString("testPath", if (v.isEmpty()) null else Json.write(v.map { listOf(it.first, it.second) }))
            Bus.changed()
        }

    private var angle = 0.0
    private var distance = 0.0
    private var factor = 1.0            // jittered speed multiplier for realism
    private var token = 0               // incremented to kill prior chains
    private var replayFixes: List<Fix> = emptyList()
    private var replayIndex = 0
    private var replayFirst = 0L
    private var replayBase = 0L         // first replayed fix's time on the replay clock
    private var replayRealStart = 0L
    private var replayFactor = 1.0

    /** Recursive 100 ms timer. A new chain (token bump) starts from each run/replay start. */
    private fun simStep(t: Int) {
        Core.later(100) {
            // Replay fixes and simulated fixes never interleave.
            if (t != token || !testMode || replaying) return@later
            simTick()
            simStep(t)
        }
    }

    val pathLength: Double
        get() {
            val p = path
            // Fewer than three points gives 0, so position() returns null and the circle is used.
            if (p.size < 3) return 0.0
            var m = 0.0
            for (i in p.indices) {
                // The modulo joins the last vertex back to the first, closing the loop.
                val a = p[i]; val b = p[(i + 1) % p.size]
                m += metresBetween(a.first, a.second, b.first, b.second)
            }
            return m
        }

    /**
     * Circle: 2·π·95 ≈ 597 m. At the default 36 km/h (10 m/s) that is about 60 s per lap.
     */
    val lapLength: Double get() = if (path.size >= 3) pathLength else 2 * PI * radius

    /** Seconds per lap at the current test speed. */
    val lapSeconds: Double get() = lapLength / max(speedKmh / 3.6, 0.1)

    /**
     * Position + course `dist` metres along a path, repeating every `len`. Null if degenerate.
     * The final segment is clamped to its closing point.
     */
    private fun position(dist: Double, p: List<Pair<Double, Double>>, len: Double): Triple<Double, Double, Double>? {
        // A length of 1 m or less is treated as degenerate rather than wrapping distance on it.
        if (p.size < 3 || len <= 1.0) return null
        var rem = dist % len
        for (i in p.indices) {
            val a = p[i]; val b = p[(i + 1) % p.size]
            val seg = metresBetween(a.first, a.second, b.first, b.second)
            // Rounding can leave rem slightly past the last segment, so that segment always
            // answers.
            if (rem <= seg || i == p.size - 1) {
                // A repeated vertex gives seg 0, and u = 0 avoids dividing by zero.
                val u = if (seg > 0) min(rem / seg, 1.0) else 0.0
                return Triple(
                    a.first + (b.first - a.first) * u,
                    a.second + (b.second - a.second) * u,
                    bearingDegrees(a.first, a.second, b.first, b.second)
                )
            }
            rem -= seg
        }
        return null
    }

    /** Advance one 100 ms step and feed the Tracker. */
    private fun simTick() {
        // Wobble speed slightly for realism.
        val target = 0.96 + Math.random() * 0.08
        // factor moves 5% toward a target in [0.96, 1.04) each tick, so speed drifts within ±4%.
        factor += (target - factor) * 0.05
        val mps = speedKmh / 3.6 * factor
        // 0.1 s per tick. At 10 m/s that is 1 m per tick.
        distance += mps * 0.1

        val ptTrack = path
        val lenTrack = pathLength
        val onPath = position(distance, ptTrack, lenTrack)

        val lat: Double; val lon: Double; val head: Double
        if (onPath != null) {
            lat = onPath.first; lon = onPath.second; head = onPath.third
        } else {
            // Arc length over radius gives the angle step in radians.
            angle += (mps * 0.1) / radius
            val x = radius * sin(angle)
            val y = radius * cos(angle)
            // Approximate metres per degree: 110540 for latitude, and 111320·cos(lat) for
            // longitude.
            lat = centerLat + y / 110540
            lon = centerLon + x / (111320 * cos(Math.toRadians(centerLat)))
            // Clockwise from due north of the centre, so the heading is the tangent, angle + 90°.
            head = (Math.toDegrees(angle) + 90) % 360
        }
        // A little jitter so raw fixes aren't perfectly smooth.
        val jlat = lat + (Math.random() - 0.5) * 0.8 / 110540
        // At most ±0.4 m of jitter on each axis.
        val jlon = lon + (Math.random() - 0.5) * 0.8 / (111320 * cos(Math.toRadians(lat)))
        // Synthetic acceleration varying with distance travelled.
        val accel = 4.0 * sin(distance / 40.0) + 2.0 * sin(distance / 13.0)
        tracker.onSimFix(Fix(jlat, jlon, mps, 5.0, accel, Clock.now(), head))
    }

    // MARK: - Path export / import

    /**
     * The test path as shareable plain text: a header line, then the vertices on the second
     * line as "lat,lon" pairs separated by semicolons.
     */
    fun exportLapText(): String {
        // Locale.US keeps '.' as the decimal mark, so commas only separate lat and lon.
        return "QUATEREL-LAP-1\n" + path.joinToString(";") { "%.6f,%.6f".format(Locale.US, it.first, it.second) }
    }

    /** Loads shared lap text as the test path. Returns the vertex count (0 = not a lap). */
    fun importLapText(text: String): Int {
        val lines = text.trim().split("\n")
        // Any header suffix after "QUATEREL-LAP-" is accepted.
        if (lines.size < 2 || !lines[0].trim().startsWith("QUATEREL-LAP-")) return 0
        val vertices = lines[1].split(";").mapNotNull { seg ->
            val two = seg.trim().split(",")
            // Malformed pairs are dropped instead of failing the whole import.
            if (two.size != 2) return@mapNotNull null
            // Skip vertices with out-of-range coordinates.
            val lat = two[0].toDoubleOrNull() ?: return@mapNotNull null
            val lon = two[1].toDoubleOrNull() ?: return@mapNotNull null
            if (kotlin.math.abs(lat) > 90 || kotlin.math.abs(lon) > 180) return@mapNotNull null
            lat to lon
        }
        // With fewer than three valid vertices the saved path is left unchanged.
        if (vertices.size < 3) return 0
        path = vertices
        return vertices.size
    }

    /**
     * Replay a recorded ride through the tracker in test mode, at `speed` times real time.
     * Fix times are restamped onto a replay clock that runs at that rate.
     */
    fun startReplay(id: String, speed: Double) {
        if (replaying) return
        val ride = RideRecorder.load(id) ?: return
        if (ride.fixes.size <= 5) return
        // Turning it off first restores the real line, so turning it on stashes that line again.
        if (testMode) testMode = false   // restart test mode from a clean state
        testMode = true
        // The setter just started a sim chain, and this bump ends it.
        token++
        // Use the ride's own start line if it has one; otherwise arm a new line.
        val line = ride.line
        if (line != null) {
            tracker.lap.line = line
            tracker.lap.loadGhost()
        } else {
            tracker.lap.armLine()
        }
        replayFixes = ride.fixes
        replayIndex = 0
        // Speeds below 0.5× are raised to 0.5×.
        replayFactor = max(speed, 0.5)
        replayBase = System.currentTimeMillis()
        replayRealStart = replayBase
        replayFirst = replayFixes.first().timeMs
        replayProgress = 0.0
        replaying = true
        // At 2×, 10 s of real time moves this clock to replayBase + 20 s.
        Clock.source = { replayBase + ((System.currentTimeMillis() - replayRealStart) * replayFactor).toLong() }
        AppLog.log("replay", "Replay started at ${replayFactor}x with ${ride.fixes.size} readings.")
        replayStep(token)
    }

    private fun replayStep(t: Int) {
        Core.later(100) {
            if (t != token || !replaying) return@later
            replayTick()
            replayStep(t)
        }
    }

    private fun replayTick() {
        val now = ((System.currentTimeMillis() - replayRealStart) * replayFactor).toLong()
        // Fixes are released in list order, and several may go out in one tick at high speed.
        while (replayIndex < replayFixes.size && (replayFixes[replayIndex].timeMs - replayFirst) <= now) {
            val f = replayFixes[replayIndex]
            replayIndex += 1
            // Restamp onto the replay clock.
            tracker.onSimFix(f.copy(timeMs = replayBase + (f.timeMs - replayFirst)))
        }
        // Dividing by at least 1 keeps progress finite for an empty list.
        replayProgress = replayIndex.toDouble() / max(replayFixes.size, 1)
        if (replayIndex >= replayFixes.size) stopReplay(finished = true)
        Bus.changed()
    }

    fun stopReplay(finished: Boolean = false) {
        // A second stop must not leave test mode again.
        if (!replaying) return
        replaying = false
        replayFixes = emptyList()
        token++
        replayProgress = if (finished) 1.0 else 0.0
        AppLog.log("replay", if (finished) "Replay finished." else "Replay stopped.")
        // Leave test mode with the replay, then go back to the real clock.
        testMode = false
        // replaying is already false, so the setter does not restore the clock. It is done here.
        Clock.source = { System.currentTimeMillis() }
        Bus.changed()
    }
}
