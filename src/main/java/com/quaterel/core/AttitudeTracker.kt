/*
 * Turns gravity readings into smoothed lean and pitch angles in a frame fixed by calibration, then
 * tracks lean maxima and detects wheelies. feedGravity is the entry point: it keeps the raw sample
 * for calibrate, projects the up direction onto the stored right and forward axes, and passes the
 * angles to feed. feed smooths them, moves a pitch baseline, and at 10 km/h or more runs trackLean
 * and trackWheelie. finishWheelie logs each wheelie and raises the all-time records. jumpHappened
 * drops a wheelie in progress, or rolls back the last logged one if it ended just before the jump.
 * Until calibrate succeeds, no angles are produced.
 */
package com.quaterel.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class AttitudeTracker {

    /**
     * Smoothed lean in degrees; values above zero count toward maxRight and values below zero
     * toward maxLeft.
     */
    var lean = 0.0
        private set
    var pitch = 0.0
        private set
    /**
     * Read from and written to Db.store under "leanOn", with a default of false. Setting it also
     * calls Bus.changed().
     */
    var enabled: Boolean
        get() = Db.store.getBool("leanOn", false)
        set(v) { Db.store.putBool("leanOn", v); Bus.changed() }

    var maxLeft = 0.0;  private set
    var maxRight = 0.0; private set
    val wheelies = ArrayList<WheelieEvent>()
    var isWheelie = false; private set
    var wheelieSeconds = 0.0; private set
    /**
     * All-time records, loaded at construction and written back under "leanRecordsV1" whenever
     * they change.
     */
    var records: LeanRecords = LeanRecords.load(); private set
    /**
     * Text for the user, set by calibrate and cleared by clearCalibration.
     */
    var message = ""

    // wheelie detection tuning
    private val minSpeedKmh = 10.0
    /**
     * Starting needs a tilt above startDeg, but ending needs it to fall below endDeg, so a tilt
     * near 18° does not make the wheelie start and stop again and again.
     */
    private val startDeg    = 18.0
    private val endDeg      = 8.0
    private val minSeconds  = 0.5

    val calibrated: Boolean get() = basisForward != null
    /**
     * Right-handed orthonormal frame built from the calibration gravity. feedGravity uses only the
     * forward and right axes.
     */
    private var basisUp: DoubleArray? = null
    private var basisForward: DoubleArray? = null
    private var basisRight: DoubleArray? = null

    private var haveBaseline = false
    private var baseline = 0.0
    private var lastFeedMs = 0L
    private var wheelieCandidateMs: Long? = null
    private var wheelieStartMs = 0L
    private var wheeliePeak = 0.0
    private var wheelieDist = 0.0
    private var lastJumpMs = 0L
    private var lastWheelieEndMs = 0L
    /**
     * Record values from before the last logged wheelie, so jumpHappened can undo exactly one
     * wheelie.
     */
    private var prevLongestWheelie = 0.0
    private var prevBestWheelieDeg = 0.0
    private var prevLongestWheelieM = 0.0

    /**
     * Set on every sample, even while disabled or uncalibrated, so calibrate has a reading to use.
     */
    private var lastGravity: DoubleArray? = null

    init { restoreCalibration() }

    private fun restoreCalibration() {
        // Restores the calibration only when the stored JSON holds exactly three numbers; other
        // elements are dropped first. If applyCalibration rejects the vector, the axes stay null.
        val raw = Db.store.getString("leanCalV1") ?: return
        val arr = Json.parseOrNull(raw) as? List<*> ?: return
        val g = arr.mapNotNull { (it as? Number)?.toDouble() }
        if (g.size == 3) applyCalibration(doubleArrayOf(g[0], g[1], g[2]))
    }

    /**
     * A null vector clears the axes. Up is -g normalised, and forward is world -z with its up
     * component removed. Example: g = (0, -9.8, 0) gives up (0,1,0), forward (0,0,-1) and right =
     * forward × up = (1,0,0). A flat phone with g = (0,0,-9.8) gives forward (0,0,0), so fn = 0
     * and the method returns false.
     */
    private fun applyCalibration(g: DoubleArray?): Boolean {
        if (g == null) { basisUp = null; basisForward = null; basisRight = null; return true }
        val norm = kotlin.math.sqrt(g[0]*g[0] + g[1]*g[1] + g[2]*g[2])
        // Rejects a near-zero vector before dividing by it.
        if (norm <= 0.5) return false
        val up = doubleArrayOf(-g[0]/norm, -g[1]/norm, -g[2]/norm)
        val wd = doubleArrayOf(0.0, 0.0, -1.0)
        val dot = wd[0]*up[0] + wd[1]*up[1] + wd[2]*up[2]
        val fwd = doubleArrayOf(wd[0]-dot*up[0], wd[1]-dot*up[1], wd[2]-dot*up[2])
        val fn = kotlin.math.sqrt(fwd[0]*fwd[0] + fwd[1]*fwd[1] + fwd[2]*fwd[2])
        if (fn <= 0.3) return false
        for (i in 0 until 3) fwd[i] /= fn
        val right = doubleArrayOf(
            fwd[1]*up[2] - fwd[2]*up[1],
            fwd[2]*up[0] - fwd[0]*up[2],
            fwd[0]*up[1] - fwd[1]*up[0],
        )
        basisUp = up; basisForward = fwd; basisRight = right
        return true
    }

    fun calibrate() {
        val g = lastGravity
        if (g == null) {
            message = "No sensor reading yet. Turn lean angle on, wait a second, and try again."
        } else if (applyCalibration(g)) {
            Db.store.putString("leanCalV1", Json.write(listOf(g[0], g[1], g[2])))
            // Forces the next feed to take a fresh pitch baseline in the new frame.
            haveBaseline = false
            message = "Calibrated. Upright now reads 0°."
        } else {
            message = "The phone is lying too flat. Mount it upright on the handlebars with the screen facing you."
        }
        Bus.changed()
    }

    fun clearCalibration() {
        Db.store.putString("leanCalV1", null)
        applyCalibration(null)
        lean = 0.0
        pitch = 0.0
        message = ""
        Bus.changed()
    }

    /**
     * Clears only per-ride state; records, calibration and the baseline are kept.
     */
    fun resetRide() { maxLeft = 0.0; maxRight = 0.0; wheelies.clear(); isWheelie = false; wheelieCandidateMs = null; wheelieSeconds = 0.0 }
    fun resetRecords() { records = LeanRecords(); Db.store.putString("leanRecordsV1", Json.write(records.toJson())); Bus.changed() }
    private fun saveRecords() { Db.store.putString("leanRecordsV1", Json.write(records.toJson())) }

    fun feedGravity(gx: Double, gy: Double, gz: Double, nowMs: Long, kmh: Double) {
        lastGravity = doubleArrayOf(gx, gy, gz)
        if (!enabled) return
        val fwd = basisForward ?: return
        val right = basisRight ?: return
        // gravity points down, so -g is the direction "up"
        val ux = -gx; val uy = -gy; val uz = -gz
        val leanRaw = ux*right[0] + uy*right[1] + uz*right[2]
        val pitchRaw = ux*fwd[0] + uy*fwd[1] + uz*fwd[2]
        // Clamped because asin is undefined outside [-1, 1]. Example: with a unit-length -g =
        // (0.5, 0.866, 0) and right = (1,0,0), leanRaw is 0.5, which gives 30°, and feed receives
        // -30.
        val leanDeg = Math.toDegrees(kotlin.math.asin(leanRaw.coerceIn(-1.0, 1.0)))
        val pitchDeg = Math.toDegrees(kotlin.math.asin(pitchRaw.coerceIn(-1.0, 1.0)))
        feed(-leanDeg, pitchDeg, kmh, nowMs)
    }

    private fun feed(leanRaw: Double, pitchRaw: Double, kmh: Double, nowMs: Long) {
        // The first sample assumes 0.1 s. Later gaps are clamped to between 0.01 and 1 s, so a
        // 2500 ms gap counts as 1.0 s.
        val dt = if (lastFeedMs == 0L) 0.1 else min(1.0, max(0.01, (nowMs - lastFeedMs) / 1000.0))
        lastFeedMs = nowMs

        // Exponential smoothing: a steady 30° reading starting from 0 gives 13.5 after one sample.
        lean = lean * 0.55 + leanRaw * 0.45
        pitch = pitch * 0.5 + pitchRaw * 0.5

        if (!haveBaseline) {
            baseline = pitch
            haveBaseline = true
        } else if (!isWheelie && wheelieCandidateMs == null) {
            // only creep the baseline outside a wheelie or a wheelie candidate
            baseline += (pitch - baseline) * min(1.0, dt / 4.0)
        }

        if (kmh >= minSpeedKmh) {
            trackLean()
            trackWheelie(nowMs, kmh, dt)
        } else if (isWheelie || wheelieCandidateMs != null) {
            finishWheelie(nowMs)
        }
    }

    private fun trackLean() {
        // Readings of 80° or more are ignored as implausible for maxima.
        if (lean < 0 && -lean > maxLeft && -lean < 80) maxLeft = -lean
        if (lean > 0 && lean > maxRight && lean < 80) maxRight = lean
        var changed = false
        if (maxLeft > records.maxLeft) { records.maxLeft = maxLeft; changed = true }
        if (maxRight > records.maxRight) { records.maxRight = maxRight; changed = true }
        if (changed) saveRecords()
    }

    private fun trackWheelie(nowMs: Long, kmh: Double, dt: Double) {
        // Example: tilt above 18 from t0 becomes a wheelie once 500 ms have passed. The start time
        // is set back to t0, and the distance for that first stretch is estimated at the current
        // speed: 36 km/h for 0.5 s gives 10 m/s × 0.5 = 5 m.
        val tilt = pitch - baseline
        if (isWheelie) {
            wheelieSeconds = (nowMs - wheelieStartMs) / 1000.0
            wheeliePeak = max(wheeliePeak, tilt)
            wheelieDist += kmh / 3.6 * dt
            if (tilt < endDeg) finishWheelie(nowMs)
            return
        }
        if (tilt > startDeg) {
            if (wheelieCandidateMs == null) wheelieCandidateMs = nowMs
            val t0 = wheelieCandidateMs!!
            if ((nowMs - t0) / 1000.0 >= minSeconds) {
                isWheelie = true
                wheelieStartMs = t0
                wheeliePeak = tilt
                wheelieDist = kmh / 3.6 * ((nowMs - t0) / 1000.0)
            }
        } else {
            wheelieCandidateMs = null
        }
    }

    /**
     * State is reset before the checks, so an unconfirmed candidate is discarded silently.
     * Previous record values are saved before the update so jumpHappened can restore them.
     */
    private fun finishWheelie(nowMs: Long) {
        val was = isWheelie
        val startedAt = wheelieStartMs
        isWheelie = false; wheelieCandidateMs = null; wheelieSeconds = 0.0
        if (!was) return
        // a wheelie close to a jump is not counted
        if (abs(startedAt - lastJumpMs) < 1500) return
        if (nowMs - lastJumpMs < 1500) return
        val ev = WheelieEvent(startedAt, (nowMs - startedAt) / 1000.0, wheeliePeak, wheelieDist)
        wheelies.add(ev)
        lastWheelieEndMs = nowMs
        prevLongestWheelie = records.longestWheelie; prevBestWheelieDeg = records.bestWheelieDeg; prevLongestWheelieM = records.longestWheelieM
        records.wheelies += 1
        records.longestWheelie = max(records.longestWheelie, ev.seconds)
        records.bestWheelieDeg = max(records.bestWheelieDeg, ev.peakDeg)
        records.longestWheelieM = max(records.longestWheelieM, ev.distanceM)
        saveRecords()
    }

    /**
     * An ongoing wheelie is dropped unlogged. Otherwise, a wheelie that ended within airSec + 1.5
     * s before the jump is removed: airSec 0.8 gives a 2300 ms window. Each record is restored
     * only if it still equals the removed event's value.
     */
    fun jumpHappened(airSec: Double, nowMs: Long) {
        lastJumpMs = nowMs
        if (isWheelie) { isWheelie = false; wheelieCandidateMs = null; wheelieSeconds = 0.0; return }
        if (wheelies.isNotEmpty() && (nowMs - lastWheelieEndMs) < (airSec + 1.5) * 1000) {
            val ev = wheelies.removeAt(wheelies.size - 1)
            if (records.wheelies > 0) records.wheelies -= 1
            if (records.longestWheelie == ev.seconds) records.longestWheelie = prevLongestWheelie
            if (records.bestWheelieDeg == ev.peakDeg) records.bestWheelieDeg = prevBestWheelieDeg
            if (records.longestWheelieM == ev.distanceM) records.longestWheelieM = prevLongestWheelieM
            saveRecords()
        }
    }

    /**
     * 0.0 when this ride has no wheelies.
     */
    val longestWheelieThisRide: Double get() = wheelies.maxOfOrNull { it.seconds } ?: 0.0
}
