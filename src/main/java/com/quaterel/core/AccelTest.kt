/*
 * Times standing-start runs to fixed speed targets from a stream of speed samples. arm() resets
 * the results and picks READY or WAITING_TO_STOP from the latest live speed. feed() then drives
 * the phase machine: it waits for a stop, starts the clock at the interpolated 3 km/h crossing,
 * and records each target's interpolated crossing time. Best times per target label persist as
 * JSON in Db.store, loaded once on first arm or load call.
 */
package com.quaterel.core

import kotlin.math.max

object AccelTest {
    enum class Phase { IDLE, WAITING_TO_STOP, READY, RUNNING, DONE }

    /**
     * Recomputed on every read from Units.useMph. Thresholds are always in km/h so they compare
     * directly with feed's samples, and ids 0 and 1 index into results.
     */
    val targets: List<Target>
        get() = if (Units.useMph)
            listOf(Target(0, "0-30 mph", 48.2803349367769), Target(1, "0-50 mph", 80.46722489462817))
        else
            listOf(Target(0, "0-50 km/h", 50.0), Target(1, "0-80 km/h", 80.0))

    /**
     * The label also keys bests, so mph and km/h targets keep separate best times.
     */
    class Target(val id: Int, val label: String, val kmh: Double)

    var phase: Phase = Phase.IDLE
        private set
    var message = "Tap Arm, stop the bike, then go."
        private set
    /**
     * One slot per target, indexed by Target.id, and null until that speed is reached in the
     * current run.
     */
    val results = ArrayList<Double?>()
    val bests = LinkedHashMap<String, Double>()
    var elapsed = 0.0
        private set
    var liveKmh = 0.0
        private set

    val armed get() = phase != Phase.IDLE && phase != Phase.DONE

    private var loaded = false
    fun load() {
        // The loaded flag is set before reading, so a missing key or unparseable JSON is not
        // retried, and entries without a String key and Number value are skipped.
        if (loaded) return; loaded = true
        (Json.parseOrNull(Db.store.getString("accelBests") ?: return) as? Map<*, *>)?.forEach { (key, value) ->
            if (key is String && value is Number) bests[key] = value.toDouble() }
    }
    private fun saveBests() = Db.store.putString("accelBests", Json.write(bests.toMap()))

    fun arm() {
        load(); results.clear(); repeat(targets.size) { results.add(null) }; elapsed = 0.0; started = false
        // Uses liveKmh from the latest feed, which is 0 before any sample, so arming first goes
        // straight to READY.
        phase = if (liveKmh < 3) Phase.READY else Phase.WAITING_TO_STOP
        message = if (phase == Phase.READY) "GO! Accelerate hard." else "Come to a complete stop first."
        if (phase == Phase.READY) Fx.say("Go.")
        Bus.changed()
    }
    fun cancel() { phase = Phase.IDLE; message = "Tap Arm, stop the bike, then go."; Bus.changed() }

    private var startMs = 0L; private var started = false
    /**
     * Updated in feed's finally on every call, whatever the phase, so interpolation always uses
     * the immediately preceding sample.
     */
    private var lastKmh = 0.0; private var lastMs = 0L

    fun feed(kmh: Double, timeMs: Long) {
        liveKmh = kmh
        try {
            when (phase) {
                Phase.WAITING_TO_STOP -> if (kmh < 3) { phase = Phase.READY; message = "GO! Accelerate hard."; Fx.say("Go.") }
                Phase.READY -> if (kmh > 3) {
                    // lastMs > 0 requires a previous sample. For example, 2 km/h at 1000 ms then 6
                    // km/h at 1200 ms gives frac 0.25 and a start of 1050 ms.
                    if (lastKmh <= 3 && lastMs > 0) {
                        // Interpolate the moment the speed crossed 3 km/h between the last two samples
                        val frac = (3.0 - lastKmh) / max(kmh - lastKmh, 0.001)
                        startMs = lastMs + (frac * (timeMs - lastMs)).toLong(); started = true; phase = Phase.RUNNING
                        message = "Timing..."
                        // Checks targets on the launch sample too, so a target crossed within it
                        // is caught.
                        checkTargets(kmh, timeMs)
                    }
                }
                Phase.RUNNING -> {
                    if (started) elapsed = (timeMs - startMs) / 1000.0
                    checkTargets(kmh, timeMs)
                    // The first matching branch wins: a drop below 2 km/h after 3 s returns to
                    // waiting, and otherwise the run finishes past 45 s or once every target has a
                    // time.
                    when {
                        kmh < 2 && elapsed > 3 -> { phase = Phase.WAITING_TO_STOP; message = "Speed dropped. Stop and try again." }
                        elapsed > 45 -> finish()
                        results.all { it != null } -> finish()
                    }
                }
                else -> {}
            }
        } finally { lastKmh = kmh; lastMs = timeMs }
    }

    private fun checkTargets(kmh: Double, timeMs: Long) {
        if (!started || lastMs == 0L) return
        for (t in targets) {
            // Records only the first upward crossing. For example, target 50 with 47 at 4000 ms
            // and 53 at 4200 ms gives a crossing at 4100 ms, which is 3.05 s from a 1050 ms start.
            if (t.id < results.size && results[t.id] == null && kmh >= t.kmh && lastKmh < t.kmh) {
                val frac = (t.kmh - lastKmh) / max(kmh - lastKmh, 0.001)
                val sec = ((lastMs + (frac * (timeMs - lastMs)).toLong()) - startMs) / 1000.0
                results[t.id] = sec
                val best = bests[t.label]
                val secStr = "%.1f".format(sec)
                // Lower is better, and each new best rewrites the whole stored map at once.
                if (best == null || sec < best) { bests[t.label] = sec; saveBests(); message = "${t.label}: $secStr s. Best yet!" }
                else message = "${t.label}: $secStr s"
                Fx.say("$secStr seconds.")
            }
        }
    }

    private fun finish() {
        phase = Phase.DONE
        if (results.all { it == null }) message = "No speed reached. Try again on a longer straight."
    }

    fun resetBests() { bests.clear(); saveBests(); Bus.changed() }
}
