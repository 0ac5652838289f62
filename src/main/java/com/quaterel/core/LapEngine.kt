/*
 * Turns a stream of GPS fixes into lap timing and ride statistics. Each fix passed to onFix
 * updates speed, course, gradient, distance and ascent, may place an armed start line, and is
 * tested against the start line for a crossing. A crossing interpolates the exact time and place,
 * closes the running lap into a LapRecord, and updates the best lap, its samples and the ghost
 * before restarting the per-lap buffers. Between crossings, live delta, predicted lap, progress
 * and ghost position are derived from the best lap's samples and the stored ghost. Distance, route
 * and lap data are only accumulated once a session is running, and stopSession hands back the
 * final snapshot.
 */
package com.quaterel.core

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * The listener may be null; every callback is made through ?., so events then simply go
 * unreported.
 */
class LapEngine(private val listener: Listener? = null) {

    interface Listener {
        fun onSessionStarted(id: String) {}
        fun onSessionEnded(session: Session?) {}
        /**
         * @param first true on the crossing that starts timing (no lap to close yet)
         */
        fun onLineCrossed(first: Boolean) {}
        /**
         * number is laps.size after the lap is added, so dropped laps are counted; deltaToBest is
         * measured against the best before this lap and is null on the first lap.
         */
        fun onLap(number: Int, seconds: Double, best: Boolean, deltaToBest: Double?) {}
        fun onHalfway() {}
        /** a lap came up short against the earlier laps (possible cut) */
        fun onShortLap(notice: ShortLapNotice) {}
    }

    /**
     * Setting a line rebuilds the local projection centred on it, which checkCrossing needs; null
     * clears the map, so crossings stop being checked.
     */
    var line: StartLine? = null
        set(v) {
            field = v
            map = v?.let { LocalMap(it.lat, it.lon) }
        }

    /** called when an armed line is set from a fix */
    var lineSetHere: ((StartLine) -> Unit)? = null

    /**
     * Set by armLine, consumed by the first fix above 2 m/s with a known course, and cleared by
     * cancelArm or stopSession.
     */
    var pendingSet = false
        private set

    /**
     * lapStartMs is set by an armed line, a manual lap or the first crossing of the line.
     */
    val timing: Boolean get() = lapStartMs != null
    var testMode = false

    /**
     * A crossing sooner than this after the lap start is ignored outright, so the lap keeps
     * running.
     */
    var minLapSeconds = 10.0
    /**
     * Fixes less accurate than this only update gpsAccuracyM and are otherwise discarded.
     */
    var maxAccuracyM = 40.0

    /** 0 off / 1 flag / 2 flag and drop the lap */
    var cutCheckMode = 2
    /** strictness handed to the cut check */
    var cutCheckLevel = 1

    /** false: hide the ghost position (ghost laps are still stored) */
    var showGhost = true

    /**
     * Ride mode skips arming, manual laps and crossing checks; snapshot then needs 50 m of
     * distance instead of a lap.
     */
    var rideMode = false

    val rideTime: Double get() = movingSeconds

    /**
     * Each entry is [odometer metres, altitude], oldest first.
     */
    private var gradWindow: MutableList<DoubleArray> = mutableListOf()
    var gradientPct: Double? = null
        private set

    /** grade over the last ~40 m of travel; cleared when slow */
    private fun updateGradient(prev: Fix?, f: Fix, speed: Double) {
        // At or below 1 m/s the window is emptied, so the gradient rebuilds from scratch after
        // each stop.
        if (speed <= 1.0) {
            gradientPct = null
            gradWindow.clear()
            return
        }
        if (prev != null) {
            val d = metresBetween(prev.lat, prev.lon, f.lat, f.lon)
            // Steps of 100 m or more between fixes are not added, so one GPS jump can't dominate
            // the window.
            if (d < 100.0) odo += d
        }
        gradWindow.add(doubleArrayOf(odo, f.altM))
        // Drops the oldest entries while the window spans more than 40 m, always keeping at least
        // one.
        while (gradWindow.size > 1 && odo - gradWindow[0][0] > 40.0) gradWindow.removeAt(0)
        if (gradWindow.size > 1) {
            val first = gradWindow[0]
            val last = gradWindow[gradWindow.size - 1]
            val run = last[0] - first[0]
            // Needs 15 m of run, otherwise the previous value stays; e.g. odo 100 at 50 m altitude
            // to odo 130 at 53 m gives 3 / 30 × 100 = 10 %.
            if (run >= 15.0) {
                gradientPct = (((last[1] - first[1]) / run) * 100.0).coerceIn(-60.0, 60.0)
            }
        }
    }
    /** half width in metres of a line set by arming */
    var lineHalfWidth = 15.0

    var sessionStartMs = 0L
        private set
    var distanceM = 0.0
        private set
    var maxKmh = 0.0
        private set
    var speedKmh = 0.0
        private set
    var ascentM = 0.0
        private set
    /**
     * Reference altitude for trackAscent; null until the first fix of a session.
     */
    private var altRef: Double? = null
    /** moving seconds, speed ≥1 m/s, still when stopped */
    private var movingSeconds = 0.0
    /** last short-lap notice, cleared once the rider keeps or drops the lap */
    var shortLapNotice: ShortLapNotice? = null

    var lastFixMs = 0L
        private set
    /**
     * Points are added at least 1 s and 3 m apart.
     */
    private val route = ArrayList<RoutePoint>()
    var lastFix: Fix? = null
        private set

    /**
     * Returns a copy, so callers can't alter the recorded route.
     */
    fun routeSoFar(): List<RoutePoint> = ArrayList(route)

    val laps = ArrayList<LapRecord>()
    /**
     * Counts dropped laps too; lapNumber is the lap now being ridden.
     */
    val lapsDone get() = laps.size
    val lapNumber get() = lapsDone + 1

    /** GPS-distance since the current lap's line cross */
    private var lapDistance = 0.0
    private var lapStartMs: Long? = null

    /**
     * Fastest lap not dropped, both when laps are closed and after refreshBest.
     */
    var bestLap: Double? = null
        private set
    var lastLap: Double? = null
        private set
    var liveDelta: Double? = null
        private set
    var predictedLap: Double? = null
        private set
    var lapProgress: Double? = null
        private set
    var ghostLat: Double? = null
        private set
    var ghostLon: Double? = null
        private set
    var ghostProgress: Double? = null
        private set

    var courseDeg: Double? = null
        private set

    /**
     * Zero or less turns targetPace off.
     */
    var targetLap = 0.0

    /**
     * -1 until the first fix arrives, including fixes rejected for accuracy.
     */
    var gpsAccuracyM = -1.0
        private set
    var altitudeM = 0.0
        private set

    // session + bike info, stamped on the session record
    var sessionId: String? = null
        private set
    val running get() = sessionId != null
    var bikeId: String? = null
    var bikeName: String? = null

    /**
     * [lap distance, seconds] pairs from the best lap, assumed sorted by distance for the binary
     * search in computeDelta.
     */
    private var bestSamples: List<DoubleArray> = emptyList()
    /**
     * Distance paired with altitude relative to the best lap's first altitude sample.
     */
    var bestProfile: List<Pair<Double, Double>> = emptyList()
        private set
    private var lapSamples = mutableListOf<DoubleArray>()
    private var lapAlts = mutableListOf<DoubleArray>() // dist→alt for the profile line
    private var curPoints = mutableListOf<LapPoint>()
    private var lapMax = 0.0
    /** where along the lap the top speed was reached */
    private var lapPeakLat: Double? = null
    private var lapPeakLon: Double? = null
    private var lastRouteFix: Fix? = null
    /**
     * Comes from GhostStore, or from this session's fastest lap that wasn't dropped.
     */
    private var ghostPts = listOf<LapPoint>()
    var ghostLapTime: Double? = null
        private set
    private var halfwayCalled = false

    private var map: LocalMap? = null

    /**
     * At least two points are needed to interpolate a ghost position.
     */
    val hasGhost: Boolean get() = ghostPts.size > 1

    val countedLaps: List<LapRecord> get() = laps.filter { !it.dropped }

    /** ideal lap built from the counted laps' sector times */
    val idealLapTime: Double? get() = idealLap(countedLaps.map { it.sectors }.filter { it.isNotEmpty() })

    /**
     * Null while no lap is being timed.
     */
    fun lapElapsed(nowMs: Long): Double? = lapStartMs?.let { (nowMs - it) / 1000.0 }

    /** top speed restarts from the current speed */
    fun resetTopSpeed() { maxKmh = speedKmh }

    fun secondsSinceLine(nowMs: Long): Double? = lapElapsed(nowMs)

    /**
     * Predicted minus target; e.g. predicted 92.4 s against a 90 s target gives +2.4, slower than
     * target.
     */
    val targetPace: Double? get() = targetLap.takeIf { it > 0 }?.let { tl -> predictedLap?.let { it - tl } }

    /**
     * Does nothing while running; otherwise resets session totals, route, laps and best data,
     * stops lap timing and reloads the ghost. The gradient window and odometer are not reset.
     */
    fun startSession(nowMs: Long = Clock.now()) {
        if (running) return
        sessionId = "s" + nowMs.toString(36) + RelayCrypto.makeCode(3)
        sessionStartMs = nowMs
        distanceM = 0.0; maxKmh = 0.0; movingSeconds = 0.0; ascentM = 0.0; altRef = null
        route.clear(); lastRouteFix = null; laps.clear(); bestLap = null; lastLap = null
        bestSamples = emptyList(); bestProfile = emptyList(); shortLapNotice = null
        resetLap(null)
        loadGhost()
        listener?.onSessionStarted(sessionId!!)
    }

    /** session so far; doesn't end the run. null if nothing recorded yet */
    fun snapshot(nowMs: Long = Clock.now()): Session? {
        val id = sessionId ?: return null
        // Average speed uses moving time only and needs more than 5 moving seconds.
        val avg = if (movingSeconds > 5) distanceM / movingSeconds * 3.6 else 0.0
        // In lap mode a session with no laps yields null; in ride mode less than 50 m does.
        if (if (rideMode) distanceM < 50 else laps.isEmpty()) return null
        return Session(id, sessionStartMs, nowMs, trackId = TrackLink.id, trackName = TrackLink.name,
            bikeId = bikeId, bikeName = bikeName, distanceM = distanceM, maxKmh = maxKmh, avgKmh = avg,
            movingSeconds = movingSeconds, laps = laps.toList(),
            route = downsample(route, if (rideMode) 3000 else 1200),
            test = testMode, isRide = rideMode, ascentM = Math.round(ascentM).toDouble(),
            profile = bestProfile)
    }

    /**
     * The snapshot is taken before the state is cleared so it still holds the laps and route.
     */
    fun stopSession(nowMs: Long = Clock.now()): Session? {
        val s = snapshot(nowMs)
        // When no session is running it returns null without calling the listener.
        if (sessionId == null) return null  // nothing to stop
        sessionId = null
        resetLap(null)
        liveDelta = null; predictedLap = null; lapProgress = null
        ghostLat = null; ghostLon = null; ghostProgress = null
        pendingSet = false
        // The listener receives the snapshot even when it is null, e.g. a session with no laps.
        listener?.onSessionEnded(s)
        return s
    }

    /** manual start: lap timing restarts from now, starting a session if
     *  none is running. Ignored in ride mode */
    fun startManualLap(nowMs: Long = Clock.now()) {
        if (rideMode) return
        if (!running) startSession(nowMs)
        resetLap(nowMs)
        // Seeds the lap with its first point and peak at the last fix, if there is one.
        lastFix?.let {
            curPoints.add(LapPoint(0.0, 0.0, it.lat, it.lon, speedKmh))
            lapPeakLat = it.lat; lapPeakLon = it.lon; lapMax = speedKmh
        }
    }

    /**
     * Keeps every step-th sample plus the last, with altitudes relative to the first; e.g. 450
     * samples give step 3, so indices 0, 3 … 447 and 449.
     */
    private fun makeProfile(s: List<DoubleArray>): List<Pair<Double, Double>> {
        val a0 = s.firstOrNull()?.get(1) ?: return emptyList()
        val step = max(1, s.size / 150)
        return s.withIndex().filter { it.index % step == 0 || it.index == s.size - 1 }
            .map { (_, p) -> p[0] to (p[1] - a0) }
    }

    /**
     * null stops timing; a start time seeds the lap with a (0 m, 0 s) sample and the last fix's
     * altitude.
     */
    private fun resetLap(startMs: Long?) {
        lapStartMs = startMs
        lapDistance = 0.0; lapMax = 0.0
        lapPeakLat = null; lapPeakLon = null
        lapSamples = mutableListOf(); lapAlts = mutableListOf(); curPoints = mutableListOf()
        if (startMs != null) {
            lapSamples.add(doubleArrayOf(0.0, 0.0))
            lastFix?.let { lapAlts.add(doubleArrayOf(0.0, it.altM)) }
        }
        liveDelta = null; predictedLap = null; halfwayCalled = false
    }

    /** arm: the next moving fix sets the line (rider aims the course down it) */
    fun armLine() { if (!rideMode) pendingSet = true }
    fun cancelArm() { pendingSet = false }

    /** knock a lap in or out of the best. A dropped lap is also withdrawn
     *  from the stored ghost; a restored one is offered again */
    fun dropLap(index: Int, dropped: Boolean) {
        // Out-of-range indices are ignored.
        if (index !in laps.indices) return
        val l = laps[index]
        // best is cleared here and reassigned by refreshBest over all laps.
        laps[index] = l.copy(best = false, dropped = dropped)
        refreshBest()
        if (!testMode) {
            // In test mode the ghost store is left alone; a restored lap is only offered if its
            // path has two or more points, and loadGhost then reloads whatever the store holds.
            if (dropped) GhostStore.lapThrownOut(TrackLink.id, l.seconds)
            else if (l.path.size > 1) GhostStore.offer(TrackLink.id, l.seconds, l.path)
            loadGhost()
        }
    }

    /** rider confirms a flagged lap as genuine */
    fun keepFlaggedLap(index: Int) {
        if (index !in laps.indices) return
        laps[index] = laps[index].copy(flagged = false)
        // if it was already dropped for the ghost, un-dropping re-offers it
        if (laps[index].dropped) dropLap(index, false) else refreshBest()
        shortLapNotice = null
    }

    /** throw it out of the best */
    fun dropFlaggedLap(index: Int) {
        // The notice is cleared even when the index is invalid or the lap is already dropped.
        if (index in laps.indices && !laps[index].dropped) dropLap(index, true)
        shortLapNotice = null
    }

    private fun refreshBest() {
        // Index of the fastest lap not dropped, or null when all are dropped.
        val bi = laps.indices.filter { !laps[it].dropped }.minByOrNull { laps[it].seconds }
        bestLap = bi?.let { laps[it].seconds }
        for (i in laps.indices) laps[i] = laps[i].copy(best = bi != null && i == bi)
        if (bi == null) { bestSamples = emptyList(); liveDelta = null; return }
        // If the best samples already end at this lap's time (within 0.01 s), they are kept; these
        // are the full samples from the crossing, finer than the stored path.
        if (bestSamples.lastOrNull()?.let { kotlin.math.abs(it[1] - laps[bi].seconds) < 0.01 } == true) return
        val path = laps[bi].path
        // Otherwise the samples are rebuilt from the lap's downsampled path as distance/time
        // pairs.
        if (path.size > 1) bestSamples = path.map { doubleArrayOf(it.d, it.t) }
        else { bestSamples = emptyList(); liveDelta = null }
    }

    fun loadGhost() {
        // The halfway flag is preserved across the reload, so swapping ghosts mid-lap can't fire
        // onHalfway again.
        val keepHalfway = halfwayCalled
        if (testMode) {
            ghostPts = emptyList()
            ghostLapTime = null
        } else {
            val g = GhostStore.load(TrackLink.id)
            ghostPts = g?.points ?: emptyList()
            ghostLapTime = g?.lap
        }
        halfwayCalled = keepHalfway
    }

    fun onFix(f: Fix) {
        // A rejected fix leaves lastFix unchanged, so the next accepted fix is measured against
        // the last good one.
        if (f.accuracyM > maxAccuracyM) { gpsAccuracyM = f.accuracyM; return }
        val prev = lastFix
        gpsAccuracyM = f.accuracyM
        altitudeM = f.altM
        lastFixMs = f.timeMs
        var spd = f.speedMs
        // A negative speed means none was reported; it is then derived, e.g. 25 m over 1 s gives
        // 25 m/s, 90 km/h.
        if (spd < 0.0 && prev != null) {
            val dt = (f.timeMs - prev.timeMs) / 1000.0
            if (dt > 0.0) spd = metresBetween(prev.lat, prev.lon, f.lat, f.lon) / dt
        }

        speedKmh = max(spd, 0.0) * 3.6
        updateGradient(prev, f, spd)

        val bearing = f.bearing
        // Course comes from the fix's bearing above 3 km/h, else from movement over more than 2 m;
        // otherwise the previous course stays.
        if (bearing != null && speedKmh > 3.0) courseDeg = bearing
        else if (prev != null && speedKmh > 3.0
            && metresBetween(prev.lat, prev.lon, f.lat, f.lon) > 2.0)
            courseDeg = bearingDegrees(prev.lat, prev.lon, f.lat, f.lon)

        // Arming waits until the rider is above 2 m/s and a course is known.
        if (pendingSet && !rideMode && spd > 2.0) {
            courseDeg?.let { c ->
                pendingSet = false
                val l = StartLine(f.lat, f.lon, c, lineHalfWidth, "")
                line = l
                lineSetHere?.invoke(l)
                if (!running) startSession(f.timeMs)
                // Timing starts at this fix, and the ghost is reloaded for the newly set line.
                resetLap(f.timeMs)
                curPoints.add(LapPoint(0.0, 0.0, f.lat, f.lon, speedKmh))
                lapPeakLat = f.lat; lapPeakLon = f.lon; lapMax = speedKmh
                loadGhost()
            }
        }

        // Fixes not later than the previous one add no distance and can't cross the line.
        if (prev != null && f.timeMs > prev.timeMs) {
            val d = metresBetween(prev.lat, prev.lon, f.lat, f.lon)
            val dt = (f.timeMs - prev.timeMs) / 1000.0
            val moving = spd >= 1.0
            if (running) {
                // Distance is only added while moving, and segments of 300 m or more are treated
                // as jumps.
                if (moving && d < 300.0) { distanceM += d; if (lapStartMs != null) lapDistance += d }
                // Gaps of 10 s or more are not counted as moving time.
                if (spd >= 1.0 && dt < 10.0) movingSeconds += dt
                // Speeds of 400 km/h or more are ignored as glitches for both top speeds.
                if (speedKmh > maxKmh && speedKmh < 400) maxKmh = speedKmh
                if (speedKmh > lapMax && speedKmh < 400) {
                    lapMax = speedKmh; lapPeakLat = f.lat; lapPeakLon = f.lon
                }
            }
            // Checked even before a session runs, since the first crossing can start one.
            if (!rideMode) checkCrossing(prev, f)
        }
        if (running) {
            trackAscent(f.altM)
            val last = lastRouteFix
            // The first route point is always added; after that, both 1 s and 3 m must have
            // passed, as && binds tighter than ||.
            if (last == null || f.timeMs - last.timeMs >= 1000
                && metresBetween(last.lat, last.lon, f.lat, f.lon) >= 3.0
            ) {
                route.add(RoutePoint(f.lat, f.lon, speedKmh))
                lastRouteFix = f
            }
            lapStartMs?.let { t0 ->
                val t = (f.timeMs - t0) / 1000.0
                lapSamples.add(doubleArrayOf(lapDistance, t))
                lapAlts.add(doubleArrayOf(lapDistance, f.altM))
                liveDelta = computeDelta(lapDistance, t)
                // The lap's point list is capped at 4000 entries.
                if (curPoints.size < 4000) curPoints.add(LapPoint(lapDistance, t, f.lat, f.lon, speedKmh))
                updateLive(t)
            }
        }
        lastFix = f
    }

    private var odo = 0.0

    /**
     * Ascent has a 3 m deadband: from a reference of 100 m, readings 101, 102, 103.5 add 3.5 m;
     * dropping 3 m or more only lowers the reference.
     */
    private fun trackAscent(alt: Double) {
        val ref = altRef
        if (ref == null) { altRef = alt; return }
        val d = alt - ref
        when {
            d >= 3.0 -> { ascentM += d; altRef = alt }
            d <= -3.0 -> altRef = alt
        }
    }

    private fun updateLive(tSec: Double) {
        predictedLap = if (bestLap != null && liveDelta != null) bestLap!! + liveDelta!! else null
        // The ghost's length is preferred over the best lap's; lengths of 10 m or less are not
        // used.
        val ghostEnd = ghostPts.lastOrNull()?.d?.takeIf { it > 10 }
        val bestEnd = bestSamples.lastOrNull()?.get(0)?.takeIf { it > 10 }
        lapProgress = when {
            ghostEnd != null -> (lapDistance / ghostEnd).coerceIn(0.0, 1.0)
            bestEnd != null -> (lapDistance / bestEnd).coerceIn(0.0, 1.0)
            else -> null
        }
        // Ghost position is looked up by elapsed lap time; with showGhost off the fields are
        // cleared.
        val g = if (showGhost) GhostStore.position(ghostPts, tSec) else null
        if (g != null) {
            ghostLat = g.lat; ghostLon = g.lon; ghostProgress = g.fraction
        } else { ghostLat = null; ghostLon = null; ghostProgress = null }

        // Fires once per lap; the flag is reset on each crossing and by resetLap.
        if (lapProgress != null && lapProgress!! >= 0.5 && !halfwayCalled) {
            halfwayCalled = true
            listener?.onHalfway()
        }
    }

    /**
     * Binary search finds the first best sample at or beyond lapDist, then interpolates the best's
     * time there; e.g. samples (100 m, 10 s) and (200 m, 18 s) give 14 s at 150 m, so 15 s now is
     * +1.0. Null beyond the best lap's length or with under two samples.
     */
    private fun computeDelta(lapDist: Double, tSec: Double): Double? {
        val b = bestSamples
        if (b.size < 2) return null
        if (lapDist > b.last()[0]) return null
        var lo = 0; var hi = b.size - 1
        while (lo < hi) { val mid = (lo + hi) / 2; if (b[mid][0] < lapDist) lo = mid + 1 else hi = mid }
        // At or before the first sample, the first sample's time is used directly.
        if (lo == 0) return tSec - b[0][1]
        val p = b[lo - 1]; val n = b[lo]
        val span = n[0] - p[0]
        // Samples at equal distances interpolate to the earlier one's time.
        val f = if (span > 0) (lapDist - p[0]) / span else 0.0
        val bt = p[1] + (n[1] - p[1]) * f
        return tSec - bt
    }

    /**
     * Projects both fixes onto the line's heading (u) and its perpendicular (n); only a pass from
     * behind the line (pa < 0) to on or past it (pb ≥ 0) counts, so the line is crossed in one
     * direction only.
     */
    private fun checkCrossing(a: Fix, b: Fix) {
        val l = line ?: return
        val m = map ?: return
        val r = Math.toRadians(l.headingDeg)
        val ux = sin(r); val uy = cos(r)
        val nx = cos(r); val ny = -sin(r)
        val ax = m.x(a.lon); val ay = m.y(a.lat)
        val bx = m.x(b.lon); val by = m.y(b.lat)
        val pa = ax * ux + ay * uy; val pb = bx * ux + by * uy
        if (pa < 0 && pb >= 0) {
            val dt = (b.timeMs - a.timeMs) / 1000.0
            val spd = maxOf(a.speedMs, b.speedMs)
            val segD = metresBetween(a.lat, a.lon, b.lat, b.lon)
            // With a reported speed, more than 1.5 m/s is needed; when both fixes lack one, the
            // segment's own speed must exceed 2.5 m/s.
            val moving = if (spd >= 0) spd > 1.5 else (dt > 0 && segD / dt > 2.5)
            if (!moving) return
            // Fraction of the segment before the line; e.g. pa = -3 and pb = 1 give 0.75.
            val frac = -pa / (pb - pa)
            val xc = ax + (bx - ax) * frac; val yc = ay + (by - ay) * frac
            // Crossings farther than the half width from the line's centre are ignored.
            if (abs(xc * nx + yc * ny) > l.halfWidthM) return
            val tCross = a.timeMs + ((b.timeMs - a.timeMs) * frac).toLong()
            val crossLat = a.lat + (b.lat - a.lat) * frac
            val crossLon = a.lon + (b.lon - a.lon) * frac
            // Speed at the crossing is interpolated, with missing (negative) speeds taken as 0.
            val s = (max(a.speedMs, 0.0) + (max(b.speedMs, 0.0) - max(a.speedMs, 0.0)) * frac) * 3.6

            val t0 = lapStartMs
            var arming = false
            // With no lap being timed, the crossing only starts timing (and a session if needed)
            // without closing a lap.
            if (t0 == null) { arming = true; if (!running) startSession(tCross) }
            else {
                val lapTime = (tCross - t0) / 1000.0
                // Returns before the lap restart, so a too-short crossing leaves the current lap
                // running.
                if (lapTime < minLapSeconds) return
                // lapDistance already includes the whole segment, so the part past the line is
                // subtracted.
                val crossDist = lapDistance - (1 - frac) * segD
                lapSamples.add(doubleArrayOf(crossDist, lapTime))
                curPoints.add(LapPoint(crossDist, lapTime, crossLat, crossLon, s))
                val routePath = downsample(curPoints.toList(), 150)
                val verdict = cutVerdict(routePath)
                // Mode 2 drops a lap the cut check objects to; mode 1 only flags it.
                val dropped = verdict != null && cutCheckMode == 2
                val isBest = !dropped && (bestLap == null || lapTime < bestLap!!)
                val deltaBest = bestLap?.let { lapTime - it }
                val base = laps.size
                laps.add(LapRecord(lapTime, isBest, lapMax, crossDist, dropped,
                    sectorTimes(lapSamples), routePath, lapPeakLat, lapPeakLon,
                    flagged = verdict != null))
                if (isBest) {
                    // The best samples take the full per-fix samples, not the downsampled path.
                    bestLap = lapTime; bestSamples = lapSamples.toList()
                    bestProfile = makeProfile(lapAlts)
                    for (i in 0 until laps.size - 1) if (laps[i].best) laps[i] = laps[i].copy(best = false)
                }
                // The ghost is replaced whenever this lap beats the ghost's time, and offered to
                // the store outside test mode.
                if (!dropped && (ghostLapTime == null || lapTime < ghostLapTime!!)) {
                    ghostPts = downsample(curPoints.toList(), 220)
                    ghostLapTime = lapTime
                    if (!testMode) GhostStore.offer(TrackLink.id, lapTime, ghostPts)
                }
                lastLap = lapTime
                if (!running) startSession(tCross)
                listener?.onLap(laps.size, lapTime, isBest, deltaBest)
                if (verdict != null) {
                    // The notice carries the new lap's index and is timestamped with Clock.now(),
                    // not the crossing time.
                    val n = ShortLapNotice(base, verdict.shortByM, verdict.maxGapM, dropped, Clock.now())
                    shortLapNotice = n
                    listener?.onShortLap(n)
                }
            }
            // The part of the segment past the line opens the new lap; e.g. frac 0.75 on a 20 m, 1
            // s segment starts it at 5 m and 0.25 s.
            val carry = 1 - frac
            lapStartMs = tCross; lapDistance = carry * segD; lapMax = max(b.speedMs, 0.0) * 3.6
            lapPeakLat = b.lat; lapPeakLon = b.lon
            lapSamples = mutableListOf(); lapSamples.add(doubleArrayOf(0.0, 0.0)); lapSamples.add(doubleArrayOf(lapDistance, carry * dt))
            lapAlts = mutableListOf(); lapAlts.add(doubleArrayOf(0.0, a.altM + (b.altM - a.altM) * frac)); lapAlts.add(doubleArrayOf(lapDistance, b.altM))
            curPoints = mutableListOf(); curPoints.add(LapPoint(0.0, 0.0, crossLat, crossLon, s))
            curPoints.add(LapPoint(lapDistance, carry * dt, b.lat, b.lon, max(b.speedMs, 0.0) * 3.6))
            liveDelta = null; predictedLap = null; halfwayCalled = false
            listener?.onLineCrossed(arming)
            if (arming) loadGhost()
        }
    }

    /**
     * Returns null when the check is off or in test mode; otherwise compares against earlier laps
     * neither dropped nor flagged with more than three path points.
     */
    private fun cutVerdict(path: List<LapPoint>): CutCheck.Verdict? {
        if (cutCheckMode <= 0 || testMode) return null
        val good = laps.filter { !it.dropped && !it.flagged && it.path.size > 3 }.map { it.path }
        return CutCheck.check(path, good, cutCheckLevel)
    }

    /** sets the start line at the last fix, aimed along the current course */
    fun setLineHere(name: String = "", halfWidth: Double = 15.0): StartLine? {
        // Needs a last fix and a course, either tracked or the fix's bearing; unlike arming it
        // neither starts a session nor restarts timing.
        val f = lastFix ?: return null
        val c = courseDeg ?: f.bearing ?: return null
        val l = StartLine(f.lat, f.lon, c, halfWidth, name)
        line = l
        return l
    }

    /**
     * The line setter also clears the projection, and resetLap(null) stops lap timing.
     */
    fun clearLine() { line = null; resetLap(null) }
}
