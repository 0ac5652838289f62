/*
 * Runs a race of a set number of minutes followed by a set number of extra laps, driven by line
 * crossings and a periodic tick. Settings are kept in Db.store. crossedLine moves the run from
 * WAITING to RUNNING to LAPS_TO_GO to FINISHED, and finish builds a MotoResult from the laps
 * recorded since the start. tick only announces that time is up, and only once per run; the phase
 * change waits for the next crossing.
 */
package com.quaterel.core

/** The moto mode as a small state machine: a race of [minutes] plus [extraLaps] laps.

    The first line crossing starts the clock. Once the time is up, the next crossing
    starts the laps to go, and the moto finishes after the last of them.

    `on` gates the whole thing. */
object MotoRace {
    enum class Phase { WAITING, RUNNING, LAPS_TO_GO, FINISHED }

    var on: Boolean
        get() = Db.store.getBool("motoOn", false)
        set(v) { Db.store.putBool("motoOn", v); reset() }
    var minutes: Int
        get() = Db.store.getInt("motoMinutes", 15)
        set(v) { Db.store.putInt("motoMinutes", v); Bus.changed() }
    var extraLaps: Int
        get() = Db.store.getInt("motoExtraLaps", 2)
        set(v) { Db.store.putInt("motoExtraLaps", v); Bus.changed() }

    var phase = Phase.WAITING; private set
    var startedMs: Long? = null; private set
    var result: MotoResult? = null
    var lapsLeft = 0; private set
    /**
     * The lap count at the start, which finish subtracts to keep only this moto's laps.
     */
    private var startLapCount = 0
    private var timeUpCalled = false

    /**
     * Minutes are read on each call, so changing the setting mid-race moves the end; for example,
     * a start at 0 with 15 minutes ends at 900000.
     */
    val endsAtMs: Long? get() = startedMs?.let { it + minutes * 60_000L }
    val summary: String get() = "$minutes min + ${if (extraLaps == 0) "finish the lap" else if (extraLaps == 1) "1 lap" else "$extraLaps laps"}"

    fun reset() {
        phase = Phase.WAITING; startedMs = null; startLapCount = 0
        timeUpCalled = false; lapsLeft = 0
        Bus.changed()
    }

    /** Feed each line crossing. Skips while off. */
    fun crossedLine(timeMs: Long, lapCount: Int, laps: List<Double>) {
        if (!on) return
        when (phase) {
            Phase.WAITING -> {
                startedMs = timeMs; startLapCount = lapCount; timeUpCalled = false
                phase = Phase.RUNNING
                Fx.say("Moto started. ${summarySpoken}.")
            }
            Phase.RUNNING -> {
                val endsAt = endsAtMs ?: return
                // Crossings before the time is up leave the phase unchanged; with no extra laps,
                // the first crossing after it finishes the moto.
                if (timeMs < endsAt) return
                if (extraLaps <= 0) finish(timeMs, lapCount, laps)
                else {
                    phase = Phase.LAPS_TO_GO; lapsLeft = extraLaps
                    Fx.say(if (extraLaps == 1) "Last lap." else "$extraLaps laps to go.")
                    Fx.haptic("warning")
                }
            }
            Phase.LAPS_TO_GO -> {
                // With two extra laps, the time-up crossing sets lapsLeft to 2, the next crossing
                // says last lap, and the one after finishes.
                val left = lapsLeft - 1
                if (left <= 0) finish(timeMs, lapCount, laps)
                else {
                    lapsLeft = left
                    Fx.say(if (left == 1) "Last lap." else "$left laps to go.")
                    Fx.haptic("warning")
                }
            }
            Phase.FINISHED -> Unit
        }
        Bus.changed()
    }

    /** Call with the current time — fires the one-shot "time's up". */
    fun tick(nowMs: Long) {
        if (!on || phase != Phase.RUNNING || timeUpCalled) return
        val endsAt = endsAtMs ?: return
        if (nowMs < endsAt) return
        timeUpCalled = true
        Fx.say(if (extraLaps > 0)
            "Time is up. Finish this lap, then ${if (extraLaps == 1) "one more" else "$extraLaps more"}."
        else "Time is up. Finish this lap.")
    }

    private val summarySpoken: String
        get() = if (extraLaps == 0) "$minutes minutes"
        else "$minutes minutes plus ${if (extraLaps == 1) "one lap" else "$extraLaps laps"}"

    private fun finish(timeMs: Long, lapCount: Int, laps: List<Double>) {
        phase = Phase.FINISHED
        // For example, a start count of 3 and a count of 10 keep the last 7 laps; a negative
        // difference keeps none, so best is null.
        val mine = laps.takeLast((lapCount - startLapCount).coerceAtLeast(0))
        val res = MotoResult(mine.size, mine.minOrNull(), (timeMs - (startedMs ?: timeMs)) / 1000.0, Clock.now())
        result = res
        Fx.haptic("success")
        var msg = "Chequered flag. Moto finished. ${res.laps} lap${if (res.laps == 1) "" else "s"}."
        res.best?.let { b ->
            val tenths = Math.round(b * 10)
            // A best lap of 75.34 seconds rounds to 753 tenths, which gives 1 minute and 15.3
            // seconds.
            val m = (tenths / 600).toInt(); val s = tenths / 10.0 - m * 60
            msg += " Best lap ${if (m > 0) "$m minute${if (m == 1) "" else "s"} " else ""}${"%.1f".format(s)} seconds."
        }
        Fx.say(msg)
        AppLog.log("moto", "Moto finished with ${res.laps} laps.")
    }
}
