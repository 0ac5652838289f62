package com.quaterel.core

/**
 Ties the lap engine, crash monitor, sensors and rider group together for the UI.
 */
class Tracker(private val group: RiderGroup) : LapEngine.Listener {
    val lap: LapEngine = LapEngine(this)
    val crash: CrashMonitor = CrashMonitor()
    val attitude: AttitudeTracker = AttitudeTracker()
    val test: TestDriver = TestDriver(this)
    private val crashReplay: CrashReplayRecorder = CrashReplayRecorder()

    // Short GPS quality line for the UI.
    @Volatile
    var gpsMessage: String = "Waiting for GPS"

    // Jumps this session.
    var jumps: Int = 0
        private set
    var longestAir: Double = 0.0
        private set
    var peakG: Double = 0.0
        private set
    val jumpList: ArrayList<JumpRecord> = ArrayList()
    private val jumpDetector: JumpDetector = JumpDetector(
        { air, landingG -> jumpHappened(air, landingG) },
        { g -> if (lap.running && g > peakG && g < 40.0) peakG = g },
    )

    // G-force trace sampled while riding.
    private val gTrace = ArrayList<GSample>()
    private var traceMax: Double = 0.0
    private var traceStartMs: Long = 0L

    private var sessionSetup: SetupInfo? = null
    private var ruigAtStart: Int = 0

    private var stoppedSinceMs: Long? = null
    private var wasFastAt: Long = 0L
    private var checkInSent: Boolean = false
    private var lastLiveSave: Long = 0L
    private var prevFix: Fix? = null

    @Volatile
    var countdown: Int? = null
        private set
    private var countdownToken: Int = 0

    @Volatile
    var lastRide: Session? = null
    @Volatile
    var shortLapNotice: ShortLapNotice? = null
    @Volatile
    var lapFlash: LapFlash? = null
    @Volatile
    var lastSavedId: String? = null

    // Fuel, break and heat reminders.
    @Volatile
    var fuelDue: Boolean = false
        private set
    @Volatile
    var breakDue: Boolean = false
        private set
    @Volatile
    var thermalDue: Boolean = false
    private var lastFuelAt: Double = 0.0
    private var lastBreakAt: Double = 0.0
    private var lastThermalWarn: Long = 0L

    // Weather looked up at session start; the token drops answers for an older session.
    @Volatile
    var sessionWeather: WeatherNow? = null
        private set
    private var weatherToken: Int = 0

    // Crash window: the peak is collected until the window ends.
    private var crashWindowEnd: Long? = null
    private var crashPeak: Double = 0.0
    private var lastCrashImpact: Long = 0L

    private var lastVoiceCommandMs: Long = 0L
    private var lastLowBattery: Boolean = false

    // Gates so these only happen once per session.
    private var qualifyingDone: Boolean = false
    init {
        group.cardProvider = { RiderStats.card() }
        group.crashOnProvider = { crash.enabled }
        group.lapProvider = { test.path }
        group.lineProvider = { lap.line }
        group.onLineAccepted = { lat, lon, heading ->
            setLine(StartLine(lat, lon, heading, Cfg.lineHalfWidth, "Shared line"))
        }
        group.onLapAccepted = { test.path = it }
        // The group hears of low battery only during a session.
        BatteryWarning.tellGroup = { pct -> if (lap.running) group.sendBatteryLow(pct) }
        crash.lapStatus = { currentLapStatus() }
        crash.broadcast = { lat, lon, testing, note -> group.sendAlert(lat, lon, testing, note) }
        crash.broadcastClear = { testing -> group.sendAllClear(testing) }
        crash.riderName = { Cfg.riderName }
        crash.listen = { syncVoice() }
        group.onHelp = { name, distance -> crash.helperOnTheWay(name, distance) }
        // Applies your SETTINGS.
        applySettings()
    }

    // Sensor ceiling in g; a peak near it counts as saturated.
    @Volatile
    var sensorMaxG: Double = 16.0

    // Push the saved settings into the lap engine. Called at startup and whenever a setting changes.
    fun applySettings() {
        Cfg.applyUnits()
        lap.minLapSeconds = Cfg.minLapSeconds
        lap.targetLap = Cfg.targetLapSeconds
        lap.cutCheckMode = Cfg.cutCheckMode
        lap.cutCheckLevel = Cfg.cutCheckLevel
        lap.showGhost = Cfg.showGhost
        lap.lineHalfWidth = Cfg.lineHalfWidth
        lap.rideMode = Cfg.rideMode
        lap.lineSetHere = { l -> saveLine(l); Bus.changed() }
        // Load the active track's saved line.
        if (lap.line == null && !lap.testMode) loadLine()
    }

    // Start a session.
    fun startSession(test: Boolean = false) {
        if (lap.running) return
        applySettings()
        // The test driver's mode forces test mode even when test is false.
        lap.testMode = test || this.test.testMode
        // Bind this session to the active bike.
        lap.bikeId = BikeStore.activeId
        lap.bikeName = BikeStore.active.name
        lap.startSession(Clock.now())
        beginExtras()
        RideRecorder.begin()
        AppLog.log("session", "Session started" + (if (test) " (test mode)." else "."))
        Bus.changed()
    }

    // Stop the session and save it if there was anything to keep.
    fun stopSession(): Session? {
        // Bumping the countdown token first makes any pending tick or GO return, so a countdown
        // cannot start a new session after Stop.
        cancelCountdown()
        val line = lap.line
        val testing = lap.testMode || test.testMode
        val s = lap.stopSession(Clock.now())
        // In test mode the recorder is ended without the line.
        if (!testing) RideRecorder.end(line) else RideRecorder.end(null)
        crashReplay.flush()
        MaintenanceStore.flush()
        if (checkInSent) group.sendCheckInClear()
        checkInSent = false
        var saved: Session? = null
        if (s != null) {
            saved = withExtras(s)
            SessionStore.save(saved)
            lastSavedId = saved.id
            if (saved.isRide) lastRide = saved
            RiderStats.evaluate()
            AppLog.log("session", if (saved.isRide) "Ride ended." else "Session saved with ${saved.laps.size} laps.")
        }
        MotoRace.reset()
        // Reset all per-session state.
        attitude.resetRide()
        jumps = 0; longestAir = 0.0; peakG = 0.0
        jumpList.clear()
        gTrace.clear()
        shortLapNotice = null
        fuelDue = false; breakDue = false
        // Any weather answer still in flight for the ended session is dropped.
        weatherToken++
        group.updateLap(null, null)
        Bus.changed()
        return saved
    }

    val sessionRunning: Boolean get() = lap.running

    val rideTime: Double get() = lap.rideTime

    // Seconds until the next fuel check, or null when the reminder is off.
    val fuelCountdown: Double?
        get() {
            if (Cfg.fuelIntervalMin <= 0.0 || !lap.running) return null
            // The value never drops below 0 once overdue. With a 30 min interval, 1500 s ridden
            // and the last check at 0, it gives 300 s.
            return kotlin.math.max(0.0, Cfg.fuelIntervalMin * 60.0 - (rideTime - lastFuelAt))
        }

    // The rider says they have checked the bike and fuelled up. Starts the clock over.
    fun acknowledgeFuel() {
        fuelDue = false; lastFuelAt = rideTime
        Bus.changed()
    }

    // End the enforced break.
    fun acknowledgeBreak() {
        breakDue = false; lastBreakAt = rideTime
        Bus.changed()
    }

    fun dismissThermal() { thermalDue = false; Bus.changed() }

    // Check the fuel interval. Only ever fires while riding, and only once until acknowledged.
    private fun checkFuel() {
        if (Cfg.fuelIntervalMin <= 0.0 || fuelDue) return
        if (rideTime - lastFuelAt >= Cfg.fuelIntervalMin * 60.0) {
            fuelDue = true
            Fx.say("Fuel and bike check. You've been riding ${(rideTime / 60.0).toInt()} minutes.")
            Fx.haptic("warning")
            Bus.changed()
        }
    }

    // On a hot day the break is owed after half the interval.
    private fun checkBreak() {
        if (Cfg.breakIntervalMin <= 0.0 || breakDue) return
        // A 60 min interval on a hot day makes the break due after 1800 s.
        val due = Cfg.breakIntervalMin * 60.0 * (if (Cfg.hotDay) 0.5 else 1.0)
        if (rideTime - lastBreakAt >= due) {
            breakDue = true
            Fx.say("Time for a break and some water. You've been riding ${(rideTime / 60.0).toInt()} minutes.")
            Fx.haptic("warning")
            Bus.changed()
        }
    }

    // Watch the phone's own thermal state; warns at most every five minutes.
    private fun checkThermal(nowMs: Long) {
        // Heat level 2 is logged as serious and 3 or more as critical.
        if (DeviceMonitor.heat >= 2) {
            // Once dismissed, the warning comes back only after 300 s, and only if the phone is
            // still hot.
            if (!thermalDue && nowMs - lastThermalWarn > 300_000) {
                thermalDue = true; lastThermalWarn = nowMs
                Fx.say("Your phone is getting hot. Check yourself for heat too, and drink some water.")
                Fx.haptic("warning")
                AppLog.log("heat", "Phone thermal state is ${if (DeviceMonitor.heat >= 3) "critical" else "serious"}.")
                Bus.changed()
            }
        } else if (thermalDue) {
            thermalDue = false; Bus.changed()
        }
    }

    // Look up the weather at the rider's position for this session.
    private fun fetchWeatherForSession() {
        sessionWeather = null
        weatherToken += 1
        val token = weatherToken
        // The last raw fix is preferred. The engine's fix is used when no fix has reached this
        // class yet.
        val fix = prevFix ?: lap.lastFix
        if (Cfg.logWeather && !lap.testMode && fix != null) {
            WeatherNow.fetch(fix.lat, fix.lon) { w ->
                if (w != null && token == weatherToken && lap.running) {
                    sessionWeather = w
                    saveLive()
                    Bus.changed()
                }
            }
        }
    }

    // Reset the per-session extras at the start of a session.
    private fun beginExtras() {
        val current = SetupInfo.current
        // An empty setup is stored as null.
        sessionSetup = if (current.isEmpty) null else current
        gTrace.clear()
        traceMax = 0.0
        traceStartMs = 0L
        ruigAtStart = RiderStats.ruigStrikes
        jumps = 0
        longestAir = 0.0
        peakG = 0.0
        jumpList.clear()
        attitude.resetRide()
        jumpDetector.reset()
        stoppedSinceMs = null
        checkInSent = false
        lastFuelCheck = Clock.now()
        lastLiveSave = Clock.now()
        shortLapNotice = null
        fuelDue = false
        breakDue = false
        lastFuelAt = 0.0
        lastBreakAt = 0.0
        fetchWeatherForSession()
    }

    // Adds jumps, lean, wheelies, trace, setup and weather to a session; keeps the name, note, star,
    // setup and weather already stored for it.
    private fun withExtras(s: Session): Session {
        // Stored name, star, note, setup and weather win over the live values, so edits made
        // during the session survive the saves after each lap.
        val stored = SessionStore.list().firstOrNull { it.id == s.id }
        // Only strikes added since session start are counted, never below 0. The count is null
        // when Ruig is off.
        val ruigCount = if (Ruig.enabled) kotlin.math.max(0, RiderStats.ruigStrikes - ruigAtStart) else null
        return s.copy(
            name = stored?.name ?: s.name,
            starred = stored?.starred ?: s.starred,
            note = stored?.note ?: s.note,
            jumps = jumps,
            longestAirSec = Math.round(longestAir * 100) / 100.0,
            peakG = Math.round(peakG * 10) / 10.0,
            jumpList = jumpList.toList(),
            maxLeanLeft = Math.round(attitude.maxLeft).toDouble(),
            maxLeanRight = Math.round(attitude.maxRight).toDouble(),
            wheelieCount = attitude.wheelies.size,
            longestWheelieSec = Math.round(attitude.longestWheelieThisRide * 10) / 10.0,
            ruigStrikes = ruigCount,
            gTrace = gTrace.toList(),
            setup = stored?.setup ?: sessionSetup,
            weather = stored?.weather ?: sessionWeather,
        )
    }

    // Save the running session as it stands.
    fun saveLive() {
        val s = lap.snapshot(Clock.now()) ?: return
        SessionStore.save(withExtras(s))
    }

    fun useTrack(t: Track?) { t?.let { selectTrack(it.id) } }

    // Reset timing. This is just Stop.
    fun reset() {
        stopSession()
    }

    fun armLine() {
        // Riding mode has no lap timing at all.
        if (Cfg.rideMode) return
        reset()
        lap.clearLine()
        lap.armLine()
        Bus.changed()
    }

    // Switch timing mode. Ends any running session first.
    fun setRideMode(on: Boolean) {
        if (on == Cfg.rideMode) return
        reset()
        Cfg.rideMode = on
        lap.rideMode = on
        Bus.changed()
    }

    // Begin recording the ride.
    fun startRide() {
        if (Cfg.rideMode && !lap.running) {
            startSession()
            Fx.haptic("success")
        }
    }

    // Counts down aloud from Cfg.countdownSecs, then starts timing. Needs NO line - manual laps.
    fun startCountdown() {
        if (Cfg.rideMode || countdown != null) return
        countdownToken += 1
        val token = countdownToken
        // The countdown runs for at least 1 s. With countdownSecs 3 it shows 3, 2, 1 a second
        // apart, then GO (0) starts a manual lap. GO is cleared 900 ms later.
        var n = kotlin.math.max(Cfg.countdownSecs, 1)
        fun step() {
            Core.later(1_000) {
                // A newer countdown or cancelCountdown bumps the token, and every pending step
                // then stops.
                if (token != countdownToken) return@later
                n -= 1
                if (n > 0) {
                    countdown = n
                    Fx.beep("tick")
                    Fx.haptic("success")
                    Bus.changed()
                    step()
                } else {
                    countdown = 0
                    Fx.beep("go")
                    Fx.haptic("success")
                    startManualLap()   // the timer is already running on GO
                    Bus.changed()
                    Core.later(900) {
                        // GO is cleared only if this countdown still owns the display.
                        if (token == countdownToken && countdown == 0) {
                            countdown = null
                            Bus.changed()
                        }
                    }
                }
            }
        }
        countdown = n
        Fx.beep("tick")
        Fx.haptic("success")
        step()
        Bus.changed()
    }

    fun cancelCountdown() {
        countdownToken += 1
        countdown = null
    }

    // Manual lap: press to mark the start/finish of a lap. The first press starts the session.
    fun startManualLap() {
        if (!lap.running) {
            applySettings()
            lap.testMode = test.testMode
            lap.bikeId = BikeStore.activeId
            lap.bikeName = BikeStore.active.name
            lap.startSession(Clock.now())
            beginExtras()
            RideRecorder.begin()
        }
        lap.startManualLap()
        Bus.changed()
    }
    fun toggleDropped(index: Int) {
        // This local lap is the lap as it was before the toggle. The log below uses its old
        // dropped flag, so a lap that was counted logs "thrown out".
        val lap = lap.laps.getOrNull(index) ?: return
        this.lap.dropLap(index, !lap.dropped)
        saveLive()
        Fx.haptic("warning")
        AppLog.log("lap", if (!lap.dropped) "Lap ${index + 1} thrown out." else "Lap ${index + 1} counted again.")
        Bus.changed()
    }

    fun keepFlaggedLap(index: Int) {
        lap.keepFlaggedLap(index)
        shortLapNotice = null
        saveLive()
        Bus.changed()
    }

    fun dropFlaggedLap(index: Int) {
        lap.dropFlaggedLap(index)
        shortLapNotice = null
        saveLive()
        Bus.changed()
    }

    fun resetTopSpeed() {
        lap.resetTopSpeed()
        Bus.changed()
    }

    val status: String
        get() {
            if (lap.rideMode) {
                return if (sessionRunning) "Riding - recording your ride" else "Ride mode - tap Start ride"
            }
            if (lap.pendingSet)
                return if (lap.testMode) "TEST MODE - armed" else "Armed - ride off to set the line"
            val best = lap.bestLap
            if (qualifyingFinished && best != null) return "Qualifying finished - best lap ${fmtLap(best)}"
            val pre = if (lap.testMode) "TEST MODE - " else ""
            if (lap.timing) {
                if (lap.line == null) return "Timing started - set a start line to finish laps"
                return if (lap.laps.isEmpty()) "Timing - cross the line to finish the lap"
                else if (lap.testMode) "TEST MODE - line set, lapping" else "Line set - lapping"
            }
            return pre + (if (lap.line != null) "Start line set - ride over it to start timing"
            else "Tap Set Start Line, then ride off")
        }

    // Qualifying mode ends a timed session at a fixed lap count.
    val qualifyingFinished: Boolean
        get() = Cfg.qualifying && Cfg.qualifyingLaps > 0 && lap.lapsDone >= Cfg.qualifyingLaps

    // Set the start line at the current position. False when no line was set or it has no position.
    fun setLineHere(name: String = ""): Boolean {
        val l = lap.setLineHere(name, Cfg.lineHalfWidth) ?: return false
        saveLine(l); lap.loadGhost()
        Bus.changed()
        // A line whose latitude is exactly 0.0 counts as having no position.
        return l.lat != 0.0
    }

    fun setLine(line: StartLine) {
        reset()
        lap.line = line
        saveLine(line)
        lap.loadGhost()
        Bus.changed()
    }

    // Persist the start line. No-op in test mode.
    private fun saveLine(l: StartLine) {
        if (lap.testMode || test.testMode) return
        TrackStore.setLine(TrackStore.activeId, l)
    }

    // Load the saved line for the active track.
    private fun loadLine() {
        val t = TrackStore.active()
        TrackLink.id = t.id; TrackLink.name = t.name
        lap.line = t.line
        // Load this track's ghost.
        lap.loadGhost()
    }

    val activeTrackName: String get() = TrackLink.name ?: ""

    // Clear the saved start line and reset timing.
    fun clearStartLine() {
        if (!test.testMode) TrackStore.clearLine(TrackStore.activeId)
        reset()
        lap.clearLine()
        Bus.changed()
    }

    // Switch to a different park/track. Stops any running lap session and loads that track's saved line
    // and ghost; skipped in test mode.
    fun selectTrack(id: String) {
        // In test mode, track changes are ignored entirely.
        if (test.testMode) return
        reset()
        TrackStore.select(id)
        lap.clearLine()   // drop the old track's line + ghost, then load the new track's
        loadLine()
        Bus.changed()
    }

    // Called when a track is renamed, so the live track name stays current.
    fun trackRenamed() {
        TrackLink.name = TrackStore.active().name
        Bus.changed()
    }

    // Real GPS, routed through the recording gate. Ignored while the test driver blocks real GPS.
    fun onFix(f: Fix) {
        if (test.blocksRealGps) return
        RideRecorder.add(f)
        processFix(f)
    }

    // Test-mode sims, fed straight in without the recording gate.
    fun onSimFix(f: Fix) { processFix(f) }

    private fun processFix(f: Fix) {
        val nowMs = f.timeMs
        // An accuracy of 0 or below is shown as weak. Good means more than 0 and up to 30 m.
        gpsMessage = if (f.accuracyM > 0.0 && f.accuracyM <= 30.0) "GPS good, ${f.accuracyM.toInt()} m" else "GPS weak, ${f.accuracyM.toInt()} m"
        lap.onFix(f)
        val speedKmh = lap.speedKmh
        val courseDeg = lap.courseDeg
        // Negative speed is passed on as 0.
        crash.fix(kotlin.math.max(f.speedMs, 0.0), f.lat, f.lon)
        Ruig.update(speedKmh)
        MotoRace.tick(nowMs)
        group.updateSelf(f.lat, f.lon, speedKmh, courseDeg)
        HazardStore.check(f.lat, f.lon, courseDeg, speedKmh)
        TrailMode.feed(f.lat, f.lon, f.altM, speedKmh)
        AccelTest.feed(speedKmh, nowMs)

        // Maintenance: count riding time and distance.
        run {
            val pf = prevFix
            if (lap.running && pf != null) {
                val dtS = (f.timeMs - pf.timeMs) / 1000.0
                // Intervals over 5 s or running backwards are skipped, and so is time spent under
                // 3 km/h. Fixes 1 s apart at 20 km/h add 1 s of riding and the straight distance
                // between them.
                if (dtS in 0.0..5.0 && speedKmh >= 3.0) {
                    MaintenanceStore.addRide(dtS)
                    MaintenanceStore.addDistance(metresBetween(pf.lat, pf.lon, f.lat, f.lon))
                }
            }
            // prevFix is kept on every fix, running or not. The first interval of a session is
            // therefore measured from the last fix before it, within the 5 s limit.
            prevFix = f
        }

        if (lap.running) {
            // lapSecs is the lap's elapsed seconds. The group is sent the clock time
            // at which the current lap began, not a duration: 12.5 s elapsed at now = 100_000
            // gives 87_500.
            val lapSecs = lap.lapElapsed(Clock.now())
            val lapStartMs = if (lapSecs != null) Clock.now() - (lapSecs * 1000).toLong() else null
            group.updateLap(lapStartMs, typicalLap(lap.laps.filter { !it.dropped }.map { it.seconds }))
            // Live status to the rider group.
            group.sendStatus(speedKmh, courseDeg, lap.lastLap, lap.bestLap, lap.lapsDone,
                lap.secondsSinceLine(Clock.now()))
            watchForStop(speedKmh, nowMs)
            // Periodic live save in ride mode, at most once a minute.
            if (Cfg.rideMode && nowMs - lastLiveSave >= 60_000) { lastLiveSave = nowMs; saveLive() }
        }
    }

    // After a sustained stop shortly after riding fast, send a check-in to the group; it is cleared
    // once the rider is moving again. Opt-in only.
    private fun watchForStop(kmh: Double, nowMs: Long) {
        if (kmh >= 15.0) wasFastAt = nowMs
        if (kmh < 3.0) {
            val since = stoppedSinceMs ?: run { stoppedSinceMs = nowMs; nowMs }
            val stopped = (nowMs - since) / 1000.0
            // A check-in needs a stop of at least 90 s, and speed of 15 km/h or more within the
            // last 5 min, counted back from now. Fast at 0 s, stopped from 10 s: at 100 s the stop
            // is 90 s and the fast riding was 100 s ago, so it sends.
            if (Cfg.autoCheckIn && !checkInSent && stopped >= 90.0 && nowMs - wasFastAt < 300_000) {
                checkInSent = true
                group.sendCheckIn(stopped, false)
            }
        } else {
            stoppedSinceMs = null
            // Between 3 and 8 km/h the stop timer resets but a sent check-in stays. It is cleared
            // only at 8 km/h or more, so creeping about does not flip it on and off.
            if (kmh >= 8.0 && checkInSent) { checkInSent = false; group.sendCheckInClear() }
        }
    }

    // True while a crash alert or its prompt is running.
    private fun alertActive(): Boolean = crash.alertActive || crash.promptActive

    // Does this phrase cancel the alert? The spoken safe word plus a few natural "I'm all right"
    // phrases. Matched as substrings, so surrounding words do not stop it.
    private fun cancelMatches(raw: String): Boolean {
        val t = raw.lowercase().replace('\u2019', '\'')
        val safeWord = VoiceCfg.safeWordCancel.lowercase().trim()
        // A safe word shorter than 3 characters is ignored, so it cannot match inside ordinary
        // words.
        if (safeWord.length >= 3 && t.contains(safeWord)) return true
        return listOf("i'm ok", "i'm okay", "im ok", "im okay", "i am ok", "i am okay",
        "i'm fine", "im fine", "i am fine", "cancel alert", "cancel the alert")
        .any { t.contains(it) }
    }

    // Handles a recognised phrase: cancels a crash alert, or runs a voice command.
    fun onHeard(raw: String) {
        val clean = raw.lowercase().replace('\u2019', '\'')
        val now = Clock.now()

        // Crash alert running: the ONLY thing this may do is cancel it, and it must be usable with the
        // voice-control switch off.
        if (alertActive()) {
            // During an alert every phrase ends here. Non-cancel phrases are dropped and no
            // command can run.
            if (VoiceCfg.crashVoice && cancelMatches(clean)) crash.heardOk()
            return
        }
        if (!VoiceCfg.control) return

        // The safe word is a second way to start the alert. Only while crash protection is on;
        // silently ignored otherwise.
        val safeTrigger = VoiceCfg.safeWordTrigger.lowercase().trim()
        // The trigger word starts an alert only with crash protection on, and it is checked before
        // the wake word.
        if (safeTrigger.length >= 3 && clean.contains(safeTrigger) && Cfg.crashOn) {
            Fx.say("Safe word heard. Starting the alert.")
            crash.skipToAlert(false)
            return
        }

        // The wake word; what is said after it is the command. Blank turns commands off.
        val wake = VoiceCfg.wake.lowercase().trim()
        if (wake.isEmpty()) return
        // Only text after the first occurrence of the wake word is searched for a command.
        val at = clean.indexOf(wake)
        if (at < 0) return
        val rest = clean.substring(at + wake.length)
        // Ignore a command that comes within 2 s of the last one.
        if (now - lastVoiceCommandMs <= 2_000) return

        // done() marks the command time only when a branch matches, so speech after the wake word
        // that matches nothing never starts the 2 s lockout. Branches are tested in order, and
        // "unmute" comes before "mute" because "mute" is a substring of "unmute".
        fun done(reply: String? = null) {
            lastVoiceCommandMs = now
            Fx.haptic("success")
            reply?.let { Fx.say(it) }
        }

        when {
            "top speed" in rest || "how fast" in rest ->
                done("Top speed ${Units.spokenSpeed(lap.maxKmh)}.")
            "best lap" in rest -> {
                val b = lap.bestLap
                done(if (b != null) "Best lap ${spokenLap(b)}." else "No laps yet.")
            }
            "last lap" in rest -> {
                val l = lap.lastLap
                done(if (l != null) "Last lap ${spokenLap(l)}." else "No laps yet.")
            }
            "predict" in rest || "pace" in rest -> {
                val eta = lap.predictedLap
                done(if (eta != null) "On for ${spokenLap(eta)}." else "No prediction yet.")
            }
            "battery" in rest -> {
                var out = "Battery ${DeviceMonitor.batteryPct} percent."
                DeviceMonitor.hoursLeft?.let { out += " About ${fmtHoursLeft(it)} left." }
                done(out)
            }
            "hazard" in rest || "flag" in rest -> {
                done()
                group.sendFlag("hazard")
                Fx.say("Hazard flag sent.")
            }
            "need help" in rest || "help me" in rest -> {
                done()
                group.sendCheckIn(0.0, true)
                Fx.say("Asking the group for a hand.")
            }
            "ping" in rest -> { done(); group.sendPing(null, null) }
            "countdown" in rest || "count down" in rest -> { done(); startCountdown() }
            "reset session" in rest -> { done("Session reset."); reset() }
            "unmute" in rest || "talk to me" in rest -> { Cfg.announceLaps = true; done("Voice on.") }
            "mute" in rest || "quiet" in rest -> { done("Voice off."); Cfg.announceLaps = false }
        }
    }

    // Re-check the listener against the saved switch and live permission.
    fun syncVoice() {
        val engine = VoiceLink.engine ?: return
        // && binds tighter than ||. The listener runs for commands only while no alert is active,
        // and for cancelling only during an alert with crashVoice on. Safe mode or a missing
        // permission always stops it.
        val normal = !Cfg.safeMode && VoiceLink.permitted() &&
            (VoiceCfg.control && !alertActive() || VoiceCfg.crashVoice && alertActive())
        if (normal && !engine.listening) engine.start()
        else if (!normal && engine.listening) engine.stop()
    }

    // One trace sample per half second: the peak g, speed, and the position for big hits.
    private fun traceSample(g: Double, nowMs: Long) {
        if (!Cfg.recordGTrace || !lap.running || Cfg.safeMode) return
        traceMax = kotlin.math.max(traceMax, g)
        if (traceStartMs == 0L) traceStartMs = nowMs
        // Each sample holds the highest g within its 500 ms window. Time is rounded to 0.1 s:
        // 12_345 ms after session start gives 12.3.
        if (nowMs - traceStartMs >= 500) {
            // The cap is 14,400 samples, two hours at two samples a second. Past it, samples are
            // dropped but the window still rolls on.
            if (gTrace.size < 14_400) {
                // A position is attached only when the half-second peak reaches 2.5 g.
                val fix = if (traceMax >= 2.5) lap.lastFix else null
                gTrace.add(
                    GSample(
                        Math.round((nowMs - lap.sessionStartMs) / 100.0) / 10.0,
                        Math.round(traceMax * 100) / 100.0,
                        Math.round(lap.speedKmh * 10) / 10.0,
                        fix?.let { Math.round(it.lat * 1_000_000) / 1E6 },
                        fix?.let { Math.round(it.lon * 1_000_000) / 1E6 },
                    )
                )
            }
            traceMax = 0.0
            traceStartMs = nowMs
        }
    }

    fun onMotion(g: Double, nowMs: Long) {
        if (crash.meterActive) crash.updateLive(g)
        // ANY real movement is proof of life.
        if (kotlin.math.abs(g - 1.0) > CrashCfg.knockLimit) crash.lastActiveMs = nowMs
        // CRASH DETECTION. A hit over the threshold opens a short window and its peak is reported when
        // the window ends.
        if (crash.enabled) {
            // A window opens at the lower of the crash threshold and 90% of sensorMaxG. With
            // low-speed falls on, the threshold is the lower of thresholdG and lowFallG. With
            // sensorMaxG 16, any hit of 14.4 g or more opens a window, even when thresholdG is set
            // higher than the sensor can read.
            val end = crashWindowEnd
            if (end != null) {
                crashPeak = kotlin.math.max(crashPeak, g)
                if (nowMs >= end) {
                    crashWindowEnd = null
                    lastCrashImpact = nowMs
                    // The replay gets the raw peak. Only the impact report is lifted for
                    // saturation: with sensorMaxG 16 and thresholdG 20, a 15 g peak is reported as
                    // 20 g.
                    crashReplay.hit(crashPeak)
                    // Saturation: a peak near the sensor's ceiling is reported as at least the crash
                    // threshold; anything below it is reported as read.
                    crash.impact(if (crashPeak >= sensorMaxG * 0.9) kotlin.math.max(crashPeak, CrashCfg.thresholdG) else crashPeak)
                }
            } else if (g >= kotlin.math.min(
                    if (CrashCfg.lowSpeedFalls) kotlin.math.min(CrashCfg.thresholdG, CrashCfg.lowFallG) else CrashCfg.thresholdG,
                    sensorMaxG * 0.9)) {
                // For 4 s after a reported impact, new hits open no window, so one crash is not
                // reported several times.
                if (nowMs - lastCrashImpact > 4000) {
                    // The window lasts 400 ms. Every sample up to and including the one that
                    // reaches the end raises crashPeak.
                    crashWindowEnd = nowMs + 400
                    crashPeak = g
                }
            }
        }
        crashReplay.feed(g, lap.speedKmh)
        traceSample(g, nowMs)
        if (lap.running && Cfg.jumpDetection) jumpDetector.feed(g, nowMs / 1000.0)
    }

    fun onGravity(gx: Double, gy: Double, gz: Double, nowMs: Long) {
        attitude.feedGravity(gx, gy, gz, nowMs, if (lap.running) lap.speedKmh else 0.0)
    }

    // A jump from the detector: count and log it while riding, and redraw.
    private fun jumpHappened(air: Double, landingG: Double) {
        if (!lap.running || !Cfg.jumpDetection) return
        val kmh = lap.speedKmh
        // Detections under 5 km/h are not counted.
        if (kmh < 5.0) return
        val now = Clock.now()
        jumps += 1
        longestAir = kotlin.math.max(longestAir, air)
        val fix = lap.lastFix
        jumpList.add(
            JumpRecord(
                Math.round((now - lap.sessionStartMs) / 100.0) / 10.0,
                Math.round(100 * air) / 100.0,
                Math.round(landingG * 10) / 10.0,
                Math.round(10 * kmh) / 10.0,
                fix?.lat,
                fix?.lon,
                lap.lapNumber,
            )
        )
        // Also into the long-term jump log.
        JumpLogStore.add(air, landingG, kmh, TrackLink.name)
        attitude.jumpHappened(air, now)
        AppLog.log("jump", "Jump, ${"%.1f".format(air)} s in the air.")
        Fx.haptic("success")
        Bus.changed()
    }

    // Test-drill only.
    fun simulateJump() {
        // Air time is 0.4 to 1.2 s and landing g 2 to 5 g. The logged speed is at least 30 km/h.
        // jumpList gets no entry.
        val air = 0.4 + Math.random() * 0.8
        val g = 2.0 + Math.random() * 3.0
        if (!lap.running) return
        jumps += 1
        longestAir = kotlin.math.max(longestAir, air)
        peakG = kotlin.math.max(peakG, g)
        JumpLogStore.add(air, g, Math.max(lap.speedKmh, 30.0), TrackLink.name)
        Bus.changed()
    }

    fun onImpact(g: Double, nowMs: Long) {
        // Readings of 40 g or more are not taken as a peak.
        if (lap.running && g > peakG && g < 40.0) peakG = g
    }

    fun onSpin(radPerSec: Double, nowMs: Long) {
        if (radPerSec > CrashCfg.spinLimit) crash.lastActiveMs = nowMs
    }

    // Lap progress for the crash alert.
    private fun currentLapStatus(): LapStatus? {
        val line = lap.line ?: return null
        if (!lap.running) return null
        val elapsed = lap.lapElapsed(Clock.now()) ?: return null
        val fix = lap.lastFix ?: return null
        val typical = typicalLap(lap.laps.filter { !it.dropped }.map { it.seconds })
        val off = metresBetween(fix.lat, fix.lon, line.lat, line.lon)
        return LapStatus(elapsed, typical, off)
    }

    // Battery level from the system; feeds the device monitor and the low-battery warning.
    fun onBattery(pct: Int, charging: Boolean) {
        DeviceMonitor.update(pct, charging)
        // The warning treats the rider as riding while a session runs or while moving faster than
        // 5 km/h.
        BatteryWarning.check(pct, charging, lap.running || lap.speedKmh > 5.0)
        lastLowBattery = BatteryWarning.shown != null
    }

    // Periodic housekeeping: reminders, heat, voice, fuel watch and the lap card.
    private var lastFuelCheck: Long = 0L
    fun tick(nowMs: Long = Clock.now()) {
        crash.tick()
        if (lap.running) {
            checkFuel()
            checkBreak()
        }
        checkThermal(nowMs)
        syncVoice()
        // The fuel watch runs at most every 15 s.
        if (lap.running && nowMs - lastFuelCheck >= 15_000) {
            lastFuelCheck = nowMs
            FuelWatch.check(typicalLap(lap.laps.filter { !it.dropped }.map { it.seconds }), lap.testMode)
        }
        // Fade the latest-lap card after it has been on screen.
        lapFlash?.let { if (nowMs - it.atMs > 6_000) lapFlash = null }
    }

    // LapEngine.Listener
    override fun onLap(number: Int, seconds: Double, best: Boolean, deltaToBest: Double?) {
        lapFlash = LapFlash(number, seconds, best, deltaToBest, Clock.now())
        val target = Cfg.targetLapSeconds
        // Test-mode laps update no rider stats and no group challenge.
        val realLap = !lap.testMode
        if (realLap) {
            RiderStats.lapFinished(best, target > 0.0 && seconds <= target, group.riders.isNotEmpty())
            group.challengeLapDone(seconds, true)
        }
        // Riding mode: recording only - no timing, no announcements.
        if (Cfg.rideMode) {
            // This returns before the live save and haptic below. Ride mode is saved instead by
            // the once-a-minute save in processFix.
            return
        }

        // Lap-time speech is the rider's choice, with a target-distance option; qualifying mode has its
        // own announcement.
        if (Cfg.qualifying) {
            qualifyingAnnounce(number, seconds, best)
        } else if (Cfg.announceLaps) {
            // "Best lap" is said only from lap 2, since the first lap is always the best.
            var out = "Lap $number. ${spokenLap(seconds)}." + (if (best && number > 1) " Best lap." else "")
            if (Cfg.speakTarget && target > 0) {
                val delta = seconds - target
                // Within 0.05 s counts as on target. A 61.3 s lap against 60 s says "1.3 seconds
                // over target."
                out += if (kotlin.math.abs(delta) < 0.05) " Right on target."
                else " ${"%.1f".format(kotlin.math.abs(delta))} seconds ${if (delta < 0) "under" else "over"} target."
            }
            val topKmh = lap.laps.lastOrNull()?.maxKmh ?: 0.0
            if (Cfg.speakTopSpeed && topKmh > 5) out += " Top speed ${Units.speedNumber(topKmh)}."
            Fx.say(out)
        }
        // Tell the race mode a lap was crossed.
        val nowMs = Clock.now()
        // The count includes dropped laps, and the times passed include theirs too.
        val lapCount = lap.laps.size
        val times = lap.laps.map { it.seconds }
        MotoRace.crossedLine(nowMs, lapCount, times)
        // Persist the running session now. Never finishes one.
        saveLive()
        if (Cfg.lapHaptic) Fx.haptic("success")
        Bus.changed()
    }

    // LapEngine.Listener. The crossing that starts timing also starts a waiting moto.
    override fun onLineCrossed(first: Boolean) {
        if (first) MotoRace.crossedLine(Clock.now(), lap.laps.size, lap.laps.map { it.seconds })
        Bus.changed()
    }

    // LapEngine.Listener. A lap under the minimum lap time is flagged for the rider to keep or drop.
    override fun onShortLap(notice: ShortLapNotice) {
        shortLapNotice = notice
        // notice.lap is zero-based, so the first lap is spoken as "Lap 1".
        AppLog.log("lap", "Lap ${notice.lap + 1} looked short.")
        Fx.haptic("warning")
        if (Cfg.announceLaps) Fx.say(if (notice.autoDropped) "Lap ${notice.lap + 1} looks short, so it won't count." else "Lap ${notice.lap + 1} looks short.")
        Bus.changed()
    }

    // LapEngine.Listener
    override fun onHalfway() {
        val pace = lap.targetPace
        if (Cfg.speakTarget && Cfg.announceLaps && lap.targetLap > 0 && pace != null) {
            val amt = "%.1f".format(kotlin.math.abs(pace))
            // A pace of zero or less means ahead of target.
            val tail = if (pace <= 0) " up on target." else " down on target."
            Fx.say("Half way. $amt$tail")
        }
    }

    // Qualifying announcement; says once when the lap count is reached.
    private fun qualifyingAnnounce(n: Int, seconds: Double, best: Boolean) {
        // With no best yet, this lap stands in as the best.
        val bestSoFar = lap.bestLap ?: seconds
        // qualifyingDone is set even with announcements off, so "Qualifying finished" is said at
        // most once per session.
        val justFinished = qualifyingFinished && !qualifyingDone
        if (justFinished) qualifyingDone = true
        if (!Cfg.announceLaps) return
        val head = "Lap $n. ${spokenLap(seconds)}."
        val text = (if (n > 1) head + (if (best) " New best." else " Best is ${spokenLap(bestSoFar)}.") else head) +
            (if (justFinished) " Qualifying finished." else " Push.")
        Fx.say(text)
    }

    fun crashCancel() { crash.cancel() }
    fun crashSendNow() { crash.sendNow() }
    fun crashTest() { crash.skipToAlert(true) }

    // LapEngine.Listener
    override fun onSessionStarted(id: String) { qualifyingDone = false }

    // LapEngine.Listener
    override fun onSessionEnded(session: Session?) {}

    // 78.6 -> "1 minutes 18.6 seconds". Speaks in minutes once past a minute, not "78 seconds".
    private fun spokenLap(seconds: Double): String {
        val tenths = Math.round(seconds * 10)
        val mins = (tenths / 600).toInt()
        val secs = tenths / 10.0 - mins * 60
        return if (mins > 0) "$mins minutes ${"%.1f".format(secs)} seconds" else "${"%.1f".format(seconds)} seconds"
    }
}
