package com.quaterel.core

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * On-device crash detection.
 *
 * A hard hit while riding starts a check: once the phone has been still for
 * the stillness time, the cancellable countdown starts; riding on again, or
 * moving for too long, drops the check.
 * During the countdown the rider can tap "I'M OK" to cancel. At countdown
 * end it sends a text + ntfy message with speed, impact, time and location.
 */
class CrashMonitor {
    companion object {
        /** Hits over the line needed to start a check. */
        const val DOC_TRIGGER = 1
    }
    var lapStatus: (() -> LapStatus?)? = null
    var riderName: (() -> String)? = null
    /** Starts or stops listening for a spoken "I'm OK". */
    var listen: ((Boolean) -> Unit)? = null
    /** Starts a nearby alert to every connected rider; returns delivered. */
    var broadcast: ((Double?, Double?, Boolean, String) -> Boolean)? = null
    /** Cancels a nearby alert the rider cleared themselves. */
    var broadcastClear: ((Boolean) -> Unit)? = null

    /**
     * Newest entry first. note() keeps it at 40.
     */
    val log = ArrayList<CrashLogEntry>()
    @Volatile var statusText = "Idle"; private set
    @Volatile var alertActive = false; private set
    @Volatile var alertIsTest = false; private set
    @Volatile var alertIsDry = false; private set
    private var alertReason: String? = null
    @Volatile var secondsLeft = 30; private set
    @Volatile var checklist = listOf<CheckItem>(); private set
    @Volatile var lastMessage = ""; private set
    @Volatile var resultText = ""; private set
    @Volatile var liveG: Double = 1.0; private set
    @Volatile var meterPeak: Double = 0.0
    @Volatile var meterActive = false; private set

    /** Riders on their way to help, newest last. */
    @Volatile var helpers = listOf<String>(); private set
    /**
     * nearbyNotified means a broadcast was tried. nearbyDelivered means one actually reached a
     * rider.
     */
    private var nearbyNotified = false
    private var nearbyDelivered = false

    var enabled: Boolean
        get() = Cfg.crashOn
        set(v) {
        Cfg.crashOn = v
        // Ask for notification permission when switched on.
        if (v) CrashHooks.askNotifications()
        // Switching off also ends any pause until the next ride.
        if (!v) Cfg.crashPausedUntilRide = false
        // Switching off also drops a running post-hit check or check-in.
        if (!v) {
            suspecting = false; suspectIsTest = false
            if (promptActive) { endPrompt(); listen?.invoke(false) }
        }
        statusText = if (v) "Idle" else "Off"
        Bus.changed()
    }

    /** Paused until the rider next rides off. */
    val pausedUntilRide: Boolean
        get() = Cfg.crashPausedUntilRide

    fun pauseUntilRide() {
        // Pausing is refused mid-alert or mid-check-in, so the rider cannot silence an emergency
        // this way.
        if (!enabled || alertActive || promptActive) return
        suspecting = false
        suspectIsTest = false
        resumeSince = null
        Cfg.crashPausedUntilRide = true
        statusText = "Paused until you ride off"
        note("Paused until the rider rides off.")
    }

    fun resumeNow() {
        if (!Cfg.crashPausedUntilRide) return
        Cfg.crashPausedUntilRide = false
        resumeSince = null
        statusText = if (enabled) "Idle" else "Off"
        note("Back on.")
    }

    // --- Detection state ---
    private var lastMoving = 0L
    private var lastCrawling = 0L
    private var suspecting = false
    private var suspectIsTest = false
    private var suspectStart = 0L
    private var quietSince: Long? = null
    private var lastSpeedMs = 0.0
    private var crashSpeedKmh: Double? = null
    private var crashG: Double? = null

    @Volatile var promptActive = false; private set
    @Volatile var promptIsCheckIn = false; private set
    private var promptKind = PromptKind.AFTER_HIT
    private var promptIsTest = false
    private var promptStart = 0L
    private var promptDeadline: Long? = null
    @Volatile var promptSecondsLeft = 0; private set
    @Volatile var promptReason = ""; private set
    /** Set when a real alert is cancelled and photo prompts are on. */
    @Volatile var photoPromptPending = false
    /** Set once an alert text has gone out; an "I'm OK" then owes a follow-up. */
    private var textSentForAlert = false

    /** Time of the last detected phone motion. */
    @Volatile var lastActiveMs: Long = 0L

    /**
     * Goes negative if lastActiveMs is ahead of Clock.now().
     */
    val secondsSinceMotion: Double
        get() = (Clock.now() - lastActiveMs) / 1000.0
    private var lastWatchTick = 0L
    private var stoppedSince: Long? = null
    private var checksSnoozeUntil = 0L

    private var scenarioToken = 0
    /** True while a test scenario is feeding in fixes; hits during it count as tests. */
    private var scenarioRunning = false
    /** (time, speed m/s) so we can read what *just before* the hit was. */
    private val speedSamples = mutableListOf<Pair<Long, Double>>()
    // Sustained riding: resuming after a pause, and riding on after a hit.
    private var resumeSince: Long? = null
    private var fastSince: Long? = null

    private val results = mutableMapOf<String, String>()

    private var lastLat: Double? = null
    private var lastLon: Double? = null
    private var lastFixTime: Long = 0L

    // Live g reading for the meter; keeps the peak.
    fun updateLive(g: Double) {
        liveG = g
        meterPeak = maxOf(meterPeak, g)
    }
    fun setMeter(on: Boolean) { meterActive = on; if (on) meterPeak = 0.0 }
    /** What the meter's peak would have set off, or null while it stays under the hit line. */
    val docTriggered: String?
        get() = if (meterPeak >= CrashCfg.thresholdG) "$DOC_TRIGGER of $DOC_TRIGGER: a ${"%.1f".format(meterPeak)} g peak would start a check" else null
    /** Above riding speed in the last 5 s, the same test a hard hit needs. */
    val isMoving: Boolean get() = Clock.now() - lastMoving < 5000

    fun setProfile(p: Int) {
        // The index is clamped to 0..2, so an out-of-range p takes the nearest threshold. For
        // example, p = 5 gives 6.0 g.
        val idx = p.coerceIn(0, 2)
        CrashCfg.profile = p
        CrashCfg.thresholdG = listOf(9.0, 6.5, 6.0)[idx]
        note("Phone position: ${CrashCfg.profileName}. Hit strength set to ${fmtNum(CrashCfg.thresholdG)} g.")
    }

    // --------------------------------------------------------------- Intake

    fun fix(speedMs: Double, lat: Double?, lon: Double?) {
        if (lat != null) lastLat = lat
        if (lon != null) lastLon = lon
        val now = Clock.now()
        lastFixTime = now
        lastSpeedMs = speedMs
        speedSamples.add(now to speedMs)
        // Keeps 6 s of samples, while recentTopSpeed() reads only the last 3 s.
        speedSamples.removeAll { now - it.first > 6000 }
        // minRidingKmh is in km/h and fixes are in m/s. For example, 20 km/h is about 5.56 m/s.
        if (speedMs > CrashCfg.minRidingKmh / 3.6) lastMoving = now
        if (speedMs > 1.0) lastCrawling = now
        // Any real movement ends the parked-check quiet spell.
        if (speedMs < 1.0) { if (stoppedSince == null) stoppedSince = now } else if (speedMs > 2.0) stoppedSince = null

        if (Cfg.crashPausedUntilRide) {
            // Resuming needs at least 15 km/h (about 4.17 m/s), held for 5 s. Any slower fix
            // restarts the 5 s.
            if (speedMs > maxOf(CrashCfg.minRidingKmh, 15.0) / 3.6) {
                if (resumeSince == null) resumeSince = now
                if (now - resumeSince!! >= 5000) { resumeNow(); Fx.say("Crash detection is back on.") }
            } else resumeSince = null
        }
    }

    /** A hit from the sensor. $g is the peak in g. */
    fun impact(g: Double) {
        if (!enabled || alertActive) return
        if (Cfg.crashPausedUntilRide) return
        val now = Clock.now()
        // While a check is running, a hit under the threshold changes nothing. A hard one keeps
        // the highest g seen.
        if (suspecting) {
            // A second hard hit while waiting restarts the stillness clock.
            if (g >= CrashCfg.thresholdG) {
                suspectStart = now; fastSince = null; quietSince = null
                crashG = maxOf(crashG ?: 0.0, g)
                note("Second hit of ${"%.1f".format(g)} g. Restarting the check.")
            }
            return
        }

        // lastMoving starts at 0, so before any riding fix this is huge and reads "over 10 min
        // ago".
        val secondsInactive = (now - lastMoving) / 1000.0
        val cleanHit = g >= CrashCfg.thresholdG
        if (!cleanHit) {
            // Under the threshold a hit only counts as a low-speed fall:
            // crawling recently, and not up to riding speed.
            if (!CrashCfg.lowSpeedFalls) return
            // A soft knock only counts if speed was over 1 m/s in the last 5 s and the top speed
            // of the last 3 s stays under riding speed.
            if (now - lastCrawling >= 5000) return
            val kmh = recentTopSpeed() * 3.6
            if (kmh >= CrashCfg.minRidingKmh) return
            note("Low-speed knock of ${"%.1f".format(g)} g at about ${Math.round(kmh)} km/h.")
        } else if (secondsInactive >= 5) {
            // A hard hit without riding in the last 5 s is ignored.
            val last = if (secondsInactive > 600) "over 10 min ago" else "${secondsInactive.toInt()} s ago"
            note("Hit of ${"%.1f".format(g)} g ignored: you weren't riding beforehand (last above ${CrashCfg.minRidingKmh.toInt()} km/h $last).")
            return
        }

        // Start the check: wait for the phone to stop moving, then for stillness.
        crashSpeedKmh = recentTopSpeed() * 3.6
        crashG = g
        suspectIsTest = scenarioRunning
        suspectStart = now
        suspecting = true
        quietSince = null
        fastSince = null
        note("Hit of ${"%.1f".format(g)} g at about ${Math.round(crashSpeedKmh ?: 0.0)} km/h. Waiting for the phone to stop moving, then ${CrashCfg.stillnessSeconds.toInt()} s of stillness.")
        statusText = "Hit detected. Waiting for the phone to stop moving"
        Bus.changed()
    }

    // --------------------------------------------------------------- Actions

    fun skipToAlert(test: Boolean) {
        // With no speed over 2 m/s in the last 3 s, it falls back to 12.5 m/s, which is 45 km/h.
        crashSpeedKmh = (if (recentTopSpeed() > 2.0) recentTopSpeed() else 12.5) * 3.6
        crashG = 11.0
        startAlert(test)
    }

    /** Synthetic sensor + speed stream so detect->alert logic is testable
        with no bike. Streams a ride, an impact, then either stillness (crash),
        continued riding (rolled on) or parked. */
    fun runScenario(scenario: CrashScenario) {
        if (!enabled) { note("Turn crash detection on first, then run a scenario."); return }
        if (alertActive) return
        // Re-arm: a previous run's stream must not keep feeding the
        // monitor over the top of this one.
        val token = scenarioToken + 1
        // A newer run bumps the token. The older stream then sees the mismatch and stops feeding
        // fixes.
        scenarioToken = token
        speedSamples.clear()
        // Clearing lastMoving means the hit only qualifies through the scenario's own riding
        // fixes.
        lastMoving = 0L
        suspecting = false
        if (promptActive && promptKind == PromptKind.AFTER_HIT) { endPrompt(); listen?.invoke(false) }
        scenarioRunning = true
        val riderSpeed = 12.5
        // Used only when no real fix has given a position yet.
        val baseLat = lastLat ?: -37.8100
        val baseLon = lastLon ?: 144.9600
        when (scenario) {
            CrashScenario.CRASH_AND_STOP ->
                note("Scenario: riding at 45 km/h, hard hit, then stopped. Expect an alert in about ${CrashCfg.stillnessSeconds.toInt() + 4} s.")
            CrashScenario.HIT_THEN_RIDE_ON ->
                note("Scenario: riding, hard hit, then riding on. Expect NO alert.")
            CrashScenario.HIT_WHILE_PARKED ->
                note("Scenario: hard hit while standing still. Expect NO alert.")
        }
        var step = 0
        val total = when (scenario) {
            CrashScenario.CRASH_AND_STOP -> CrashCfg.stillnessSeconds.toInt() + 8
            // The hit at step 4, then riding past the 2.5 s settle and through the 15 s riding proof.
            CrashScenario.HIT_THEN_RIDE_ON -> 4 + 3 + 15 + 2
            CrashScenario.HIT_WHILE_PARKED -> 3
        }
        fun tickStream() {
            Core.later(1000) {
                if (token != scenarioToken) return@later
                step++
                when (scenario) {
                    CrashScenario.CRASH_AND_STOP -> {
                        if (step <= 3) fix(riderSpeed, baseLat, baseLon)
                        else if (step == 4) { lastActiveMs = Clock.now(); impact(11.0) }
                        else fix(0.0, baseLat, baseLon)
                    }
                    CrashScenario.HIT_THEN_RIDE_ON -> {
                        if (step == 4) impact(11.0)
                        else fix(riderSpeed, baseLat, baseLon)
                    }
                    CrashScenario.HIT_WHILE_PARKED -> {
                        // Only a 0 m/s fix comes before the hit, and lastMoving was cleared, so
                        // impact() treats it as not riding.
                        if (step == 1) fix(0.0, baseLat, baseLon)
                        else if (step == 2) impact(11.0)
                    }
                }
                Bus.changed()
                // The stream stops once an alert starts or the steps run out. Only the end of the
                // stream clears scenarioRunning.
                if (step < total && !alertActive) tickStream() else scenarioRunning = false
            }
        }
        tickStream()
    }

    /** Runs every scenario in turn, the alerting one last; each waits until the one before has settled. */
    fun runAllScenarios(queue: List<CrashScenario> = CrashScenario.values().reversed()) {
        if (queue.isEmpty() || !enabled || alertActive) return
        if (scenarioRunning || suspecting || promptActive) { Core.later(1000) { runAllScenarios(queue) }; return }
        runScenario(queue[0])
        Core.later(1000) { runAllScenarios(queue.drop(1)) }
    }

    fun testSiren() {
        if (alertActive) return
        CrashHooks.sirenStart(); Fx.haptic("warning")
        note("Siren test (3 seconds).")
        // Only stops the siren if no alert started during the 3 s, so the test cannot silence a
        // real alert.
        Core.later(3000) { if (!alertActive) CrashHooks.sirenStop() }
    }

    fun testVoice() {
        Fx.say("Crash detected. Tap the screen, or speak to cancel.")
        note("Voice test.")
    }

    // --------------------------------------------------------------- Practice

    fun previewMessage() {
        lastMessage = buildMessage(MessageKind.REAL, crashSpeedKmh ?: 45.0, crashG ?: 11.0)
        note("Previewed the message.")
    }

    fun sendTest() { note("Sending a test text."); send(MessageKind.QUICK_TEST) }

    fun refreshChecklist() {
        val items = mutableListOf<CheckItem>()
        items.add(CheckItem("Crash detection is switched on", enabled, if (enabled) "" else "Turn it on at the top of this page."))
        items.add(CheckItem("Motion sensor available", CrashHooks.hasMotionSensor(), "This phone has no motion sensor."))
        val loc = CrashHooks.locationAllowed()
        items.add(CheckItem("Location allowed", loc, if (loc) "" else "Settings > Apps > QuateRel > Permissions > Location."))
        val hasNum = contactNumbers().isNotEmpty()
        items.add(CheckItem("Contact number entered", hasNum, if (hasNum) "Tap Send a test text to confirm it works." else "Type their number below."))
        val canText = CrashHooks.canSendTexts()
        items.add(CheckItem("This phone can send texts", canText, if (canText) "" else "Allow QuateRel to send texts when Android asks."))
        if (VoiceCfg.crashVoice) {
            val mic = CrashHooks.micAllowed()
            items.add(CheckItem("Voice cancel allowed", mic, if (mic) "" else "Allow the microphone in Settings > Apps > QuateRel > Permissions."))
        }
        // Notifications: true, false (blocked) or null (not asked yet).
        val notif = CrashHooks.notificationsAllowed()
        items.add(CheckItem("Notifications allowed", notif == true,
            when (notif) {
                true -> ""
                null -> "Not asked yet. Tap Turn on notifications."
                false -> "Blocked. Tap Turn on notifications to open the phone's settings."
            }))
        checklist = items
        Bus.changed()
    }

    fun clearLog() { log.clear(); Bus.changed() }

    // -------------------------------------------------------------- Internal

    fun contactNumbers(): List<String> =
        Cfg.crashContacts.split(",", ";", "\n").map { it.trim() }.filter { it.isNotEmpty() }

    fun cancel() {
        // An alert text already went out, so follow it up.
        val wasActive = alertActive
        if (wasActive && textSentForAlert && CrashCfg.okReplyOn) {
            note("Alert text had already gone out, so sending an \"I'm OK\" follow-up.")
            send(MessageKind.ALL_CLEAR)
        }
        textSentForAlert = false
        // Tell nearby riders the alert is over.
        if (wasActive && nearbyNotified) {
            broadcastClear?.invoke(alertIsTest)
            note("Told nearby riders it's all clear.")
        }
        nearbyNotified = false
        nearbyDelivered = false
        helpers = emptyList()
        // Only after a real alert, not a test.
        if (wasActive && !alertIsTest && CrashCfg.photoPromptOn) photoPromptPending = true
        if (wasActive) note("Rider said they're OK. Alert cancelled.")
        else if (promptActive) note("Rider answered the check-in.")
        // Hold off check-ins for 10 minutes.
        checksSnoozeUntil = Clock.now() + 10 * 60_000
        alertActive = false
        alertIsTest = false
        alertIsDry = false
        alertReason = null
        endPrompt()
        suspecting = false
        suspectIsTest = false
        statusText = if (enabled) "Idle" else "Off"
        listen?.invoke(false)
        CrashHooks.sirenStop()
        Bus.changed()
    }

    /** Pause check-ins for an hour. */
    fun pauseChecks() {
        note("Check-ins paused for 1 hour.")
        // cancel() sets a 10 minute snooze, so the 1 hour snooze has to be written after it.
        cancel()
        checksSnoozeUntil = Clock.now() + 60 * 60_000
    }

    /** Skip the rest of the countdown. */
    fun sendNow() {
        if (!alertActive) return
        // Zeroing the countdown makes tick() return early for this alert, so the alert is not sent
        // a second time when the countdown would have run out.
        secondsLeft = 0
        note("Rider chose to send the alert now.")
        send(if (alertIsTest) MessageKind.TEST_RUN else MessageKind.REAL)
        Bus.changed()
    }

    /** A nearby rider is on the way to help. Shown, logged and spoken. */
    fun helperOnTheWay(name: String, distance: Double?) {
        if (!alertActive) return
        val who = name.ifEmpty { "A rider" }
        val line = buildString {
            append(who); append(" is on the way")
            if (distance != null) append(", about ${Math.round(distance)} m away")
        }
        // Update, don't append: the same person's distance changing shouldn't
        // stack up.
        helpers = helpers.filterNot { it.startsWith("$who is on the way") } + line
        note("$line.")
        Fx.haptic("success")
        Fx.say("$who is on the way.")
        Bus.changed()
    }

    private fun startAlert(test: Boolean, reason: String? = null) {
        alertReason = reason
        textSentForAlert = false
        alertIsTest = test
        // Dry means a test run while test texts are off. Nothing leaves the phone.
        alertIsDry = test && !CrashCfg.testsSendRealText
        alertActive = true
        secondsLeft = CrashCfg.countdownSeconds.toInt()
        resultText = ""
        statusText = "ALERT ACTIVE"
        if (test) note(if (alertIsDry) "Alert started as a test run. Nothing will be sent."
                       else "Alert started as a test run. A test text WILL be sent.")
        else note("ALERT STARTED. Countdown $secondsLeft s.")
        nearbyNotified = false
        nearbyDelivered = false
        helpers = emptyList()
        // Warn nearby riders straight away, unless this is a dry test run.
        if (!alertIsDry) {
            // With no broadcast hook this counts as not delivered, and tick() keeps retrying.
            val delivered = broadcast?.invoke(lastLat, lastLon, alertIsTest, alertReason ?: "") ?: false
            nearbyDelivered = delivered
            nearbyNotified = true
            note(if (delivered) "Warned nearby riders straight away." else "No nearby rider connected yet. Will keep trying.")
        }
        CrashHooks.notify(if (alertIsTest) "Crash alert test" else "Crash detected", "Open QuateRel and tap I'M OK to cancel the alert.")
        if (CrashCfg.sirenOn) CrashHooks.sirenStart()
        startVoiceIfWanted()
        Fx.say("Crash detected. Tap the screen, or speak to cancel.")
        Bus.changed()
    }

    /** A quiet check-in: no siren, no texts, just a tap. */
    private fun startPrompt(kind: PromptKind, reason: String, seconds: Int, test: Boolean) {
        if (promptActive || alertActive) return
        promptKind = kind
        promptIsTest = test
        promptStart = Clock.now()
        // An absolute deadline, so tick() can run late without stretching the check-in.
        promptDeadline = Clock.now() + seconds * 1000L
        promptReason = reason
        promptSecondsLeft = seconds
        promptIsCheckIn = (kind != PromptKind.AFTER_HIT)
        promptActive = true
        statusText = "Quiet check-in"
        // Speed and impact only belong to a check-in after a hit.
        if (kind != PromptKind.AFTER_HIT) { crashSpeedKmh = null; crashG = null }
        note("Quiet check-in: $reason")
        Fx.haptic("medium")
        Fx.say("Are you alright? Tap the screen, pick up the phone, or speak to cancel.")
        startVoiceIfWanted()
        Bus.changed()
    }

    private fun endPrompt() {
        promptActive = false
        promptDeadline = null
    }

    private fun startVoiceIfWanted() {
        if (VoiceCfg.crashVoice && CrashHooks.micAllowed()) listen?.invoke(true)
    }

    /** From the listener, on a recognised "I'm OK". */
    fun heardOk() {
        if (alertActive || promptActive) { note("Heard \"I'm OK\"."); cancel() }
    }

    /** Starts a test check-in of the given kind. */
    fun runCheckInTest(kind: PromptKind) {
        if (!enabled) { note("Turn crash detection on first."); return }
        if (alertActive || promptActive) return
        startPrompt(
            kind,
            if (kind == PromptKind.MISSED_LAP) "Test: no lap completed for 4:10 (usual lap 1:40)."
            else "Test: stopped for 52 s about 140 m from the start line.",
            CrashCfg.checkInSeconds.toInt(),
            test = true)
    }

    private fun watchTick(now: Long) {
        // Check-ins never overlap a hit check, an alert or another check-in.
        if (!enabled || alertActive || promptActive || suspecting) return
        if (Cfg.crashPausedUntilRide) return
        if (now < checksSnoozeUntil) return
        val status = lapStatus?.invoke() ?: return
        // Within pitRadius of the line the rider counts as in the pits, so no check-ins start
        // there.
        if (status.distanceFromLine <= CrashCfg.pitRadius) return

        val typical = status.typicalLap
        if (CrashCfg.missedLapCheck && typical != null) {
            // Example: with a factor of 2, a 100 s lap gets max(200, 145) = 200 s, and a 30 s lap
            // gets max(60, 75) = 75 s.
            val limit = maxOf(typical * CrashCfg.missedLapFactor, typical + 45)
            if (status.lapElapsed > limit) {
                startPrompt(PromptKind.MISSED_LAP,
                    "No lap completed for ${fmtClock(status.lapElapsed)} (usual lap ${fmtClock(typical)}).",
                    CrashCfg.checkInSeconds.toInt(), test = false)
                return
            }
        }
        if (CrashCfg.stoppedCheck) {
            val since = stoppedSince
            if (since != null && (now - since) / 1000.0 >= CrashCfg.stoppedSeconds) {
                startPrompt(PromptKind.STOPPED,
                    "Stopped for ${(now - since) / 1000} s about ${status.distanceFromLine.toInt()} m from the start line.",
                    CrashCfg.checkInSeconds.toInt(), test = false)
            }
        }
    }

    /** Periodic tick: runs the countdown, check-ins and the post-hit check. */
    fun tick() {
        val now = Clock.now()
        // Check-ins are looked at no more than once every 2 s, whatever the tick rate.
        if ((CrashCfg.missedLapCheck || CrashCfg.stoppedCheck) && now - lastWatchTick >= 2000) {
            lastWatchTick = now
            watchTick(now)
        }
        when {
            alertActive -> {
                // A countdown already at 0 has sent its message. The alert then stays up silently
                // until the rider cancels it.
                if (secondsLeft <= 0) return
                secondsLeft -= 1
                // Keep retrying the nearby warning every 5 s until it lands.
                if (nearbyNotified && !nearbyDelivered && secondsLeft % 5 == 0) {
                    val delivered = broadcast?.invoke(lastLat, lastLon, alertIsTest, alertReason ?: "") ?: false
                    nearbyDelivered = delivered
                    if (delivered) note("A nearby rider's phone connected. Warning delivered.")
                }
                Fx.haptic("error")
                // Spoken every 8 s but not at 0, where the send happens instead.
                if (secondsLeft > 0 && secondsLeft % 8 == 0) Fx.say("Crash detected. Tap the screen, or speak to cancel.")
                if (secondsLeft == 0) send(if (alertIsTest) MessageKind.TEST_RUN else MessageKind.REAL)
                Bus.changed()
            }
            // After-hit check-ins are left out here. checkSuspect() owns them, and their alert
            // comes from the stillness timer, not from the prompt deadline.
            promptActive && promptKind != PromptKind.AFTER_HIT -> {
                Fx.haptic("light")
                val deadline = promptDeadline ?: now
                promptSecondsLeft = maxOf(kotlin.math.ceil((deadline - now) / 1000.0).toInt(), 0)
                // Motion only counts after the first 3 s, so motion right as the prompt starts
                // does not dismiss it.
                if (secondsSinceMotion < 0.5 && now - promptStart > 3000) {
                    note("Phone was picked up.")
                    cancel()
                } else if (promptSecondsLeft <= 0) {
                    // The reason and test flag are copied before the prompt ends, and startAlert()
                    // carries the reason into the message.
                    val reason = promptReason
                    val test = promptIsTest
                    endPrompt()
                    startAlert(test, reason)
                }
                Bus.changed()
            }
            suspecting -> { checkSuspect(now); Bus.changed() }
        }
    }

    private fun checkSuspect(now: Long) {
        val elapsedTotal = (now - suspectStart) / 1000.0
        // A fix older than 3 s is read as 0 m/s, so losing GPS after a crash still lets stillness
        // build.
        val recentSpeedMs = if (now - lastFixTime < 3000) lastSpeedMs else 0.0

        val stillnessSeconds = CrashCfg.stillnessSeconds
        // Still means at most 3 m/s (10.8 km/h) and no phone motion for at least 1 s.
        val isStill = (recentSpeedMs <= 3.0) && (secondsSinceMotion >= 1.0)
        if (isStill) {
            if (quietSince == null) quietSince = now
        } else {
            quietSince = null
            // Movement dismisses a quiet check-in after a hit.
            if (promptActive && promptKind == PromptKind.AFTER_HIT) {
                endPrompt(); listen?.invoke(false)
                note("Movement detected, so the quiet check-in was dismissed.")
            }
        }

        // Sustained riding proof.
        if (elapsedTotal > 2.5 && recentSpeedMs >= CrashCfg.minRidingKmh / 3.6) {
            if (fastSince == null) fastSince = now
        } else fastSince = null

        // Riding has to be held for 15 s in a row. Any dip below riding speed clears fastSince and
        // restarts that count.
        if (fastSince != null && now - fastSince!! >= 15_000) {
            suspecting = false; suspectIsTest = false; endPrompt(); listen?.invoke(false)
            note("No alert: you were back up to ${Math.round(recentSpeedMs * 3.6)} km/h, so the hit wasn't a crash.")
            statusText = if (enabled) "Idle" else "Off"
            return
        }

        val stillTimerExpired = quietSince != null && (now - quietSince!!) / 1000.0 >= stillnessSeconds
        if (stillTimerExpired) {
            suspecting = false; endPrompt()
            note("The phone has been still for ${stillnessSeconds.toInt()} s after the hit, so starting the alert.")
            startAlert(suspectIsTest); suspectIsTest = false
            return
        }

        // Example: with 20 s of stillness, the check gives up after 60 s of motion.
        if (elapsedTotal > 40 + stillnessSeconds) {
            suspecting = false; suspectIsTest = false; endPrompt(); listen?.invoke(false)
            note("Gave up: the phone kept moving for ${elapsedTotal.toInt()} s after the hit.")
            statusText = if (enabled) "Idle" else "Off"
            return
        }

        // Example: with 20 s of stillness and a 10 s pre-alarm, the quiet check-in appears after
        // 10 s of quiet with 10 s left. Movement ends it, and it does not reset quietSince.
        if (quietSince != null && CrashCfg.preAlarmSeconds > 0
                && (now - quietSince!!) / 1000.0 >= maxOf(0.0, stillnessSeconds - CrashCfg.preAlarmSeconds)) {
            // Rounded up, so 9.2 s left shows as 10 and only reaches 0 when the time is really up.
            val secondsLeftBeforeAlert = kotlin.math.ceil(maxOf(0.0, stillnessSeconds - (now - quietSince!!) / 1000.0)).toInt()
            if (!promptActive) startPrompt(PromptKind.AFTER_HIT, "The phone has stopped moving after a hard hit.", secondsLeftBeforeAlert, suspectIsTest)
            promptSecondsLeft = secondsLeftBeforeAlert
            statusText = "Quiet check-in: $secondsLeftBeforeAlert s"
        } else if (quietSince != null) {
            statusText = "Still for ${(now - quietSince!!) / 1000} of ${stillnessSeconds.toInt()} s"
        } else {
            statusText = "Hit detected. Waiting for the phone to stop moving"
        }
    }

    /**
     * Builds the body for every send kind. A reason is only set when an unanswered check-in led to
     * the alert, and it replaces the generic crash wording.
     */
    private fun buildMessage(kind: MessageKind, speedKmh: Double?, g: Double?): String {
        val time = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(Clock.now()))
        val name = riderName?.invoke()?.trim() ?: ""
        val rider = if (name.isEmpty()) "the QuateRel rider" else name
        // Set when an unanswered check-in led to the alert.
        val why = alertReason

        val msg = when (kind) {
            MessageKind.REAL ->
                if (why != null) "No response from $rider at $time. $why"
                else "Possible crash detected by QuateRel at $time. No response from $rider."
            MessageKind.ALL_CLEAR ->
                if (alertIsTest) "TEST over. $rider is OK. The QuateRel test alert was only a test."
                else "False alarm from QuateRel at $time. $rider is OK. Please ignore the earlier alert."
            MessageKind.QUICK_TEST ->
                if (name.isEmpty()) "Test message from QuateRel at $time. Crash alerts are working."
                else "Test message from QuateRel ($name) at $time. Crash alerts are working."
            MessageKind.TEST_RUN ->
                if (why != null) "TEST of the QuateRel alert from $rider at $time. This is NOT a real emergency. $why"
                else "TEST of the QuateRel crash alert from $rider at $time. This is NOT a real crash."
        }

        val parts = mutableListOf(msg)
        if (kind != MessageKind.QUICK_TEST && kind != MessageKind.ALL_CLEAR) {
            // Speed before the hit, to the nearest 5 km/h.
            if (speedKmh != null) {
                // Rounded to the nearest 5. For example, 47 km/h gives 45 and 48 km/h gives 50.
                // Below 2.5 km/h it rounds to 0 and the line is left out.
                val kmh = (Math.round(speedKmh / 5) * 5).toInt()
                if (kmh > 0) parts.add("Speed just before the hit: about $kmh km/h.")
            }
            // Severity, in g, framed as a phone sensor estimate.
            if (g != null) parts.add("Impact: ${severityText(g)}, about ${Math.round(g)} g (phone sensor estimate).")
            val pct = CrashHooks.batteryPct()
            if (pct != null) parts.add("Phone battery: $pct%.")
            EmergencyInfo.textLine()?.let { parts.add(it) }
        }
        // No location on the all-clear.
        if (lastLat != null && lastLon != null && kind != MessageKind.ALL_CLEAR) {
            parts.add("Location: https://maps.google.com/?q=$lastLat,$lastLon")
        }
        return parts.joinToString("\n")
    }

    /**
     * Example: 8.9 g is moderate, 11 g is hard, 15.9 g is severe and 16 g is very severe.
     */
    private fun severityText(g: Double): String = when {
        g < 9 -> "moderate"
        g < 12 -> "hard"
        g < 16 -> "severe"
        else -> "very severe"
    }

    private fun recentTopSpeed(): Double {
        val now = Clock.now()
        val window = speedSamples.filter { now - it.first <= 3000 }
        return window.maxOfOrNull { it.second } ?: 0.0
    }

    private fun send(kind: MessageKind) {
        // Results from an earlier send are cleared, so one channel's old result never shows beside
        // a new one.
        results.clear()
        resultText = ""
        val isTest = kind == MessageKind.QUICK_TEST || kind == MessageKind.TEST_RUN ||
            (kind == MessageKind.ALL_CLEAR && alertIsTest)
        val msg = buildMessage(kind, crashSpeedKmh, crashG)
        lastMessage = msg

        // A quick test still sends during a dry run. Every other kind is only built and shown.
        if (alertIsDry && kind != MessageKind.QUICK_TEST) {
            setResult("text", "TEST RUN: nothing was sent. The text would have said:\n\n$msg")
            note("Test run finished. Message built but not sent.")
            return
        }
        val numbers = contactNumbers()
        val topic = CrashCfg.topic.trim()
        if (numbers.isEmpty() && topic.isEmpty()) {
            resultText = "No contact number or backup topic is set, so nobody was notified."
            note("Could not send: no contact number or backup topic is set.")
            Bus.changed()
            return
        }
        if (numbers.isNotEmpty()) sendText(msg, numbers, isTest)
        if (topic.isNotEmpty()) sendToNtfy(msg, topic, isTest, kind == MessageKind.ALL_CLEAR)
        // Remember an alert went out so the rider's "I'm OK" owes a follow-up.
        if (kind == MessageKind.REAL || kind == MessageKind.TEST_RUN) textSentForAlert = true
    }

    private fun setResult(key: String, text: String) {
        results[key] = text
        // Always lists the text result before the ntfy result, whichever finished first.
        resultText = listOf("text", "ntfy").mapNotNull { results[it] }.joinToString("\n")
        Bus.changed()
    }

    private fun note(text: String) {
        AppLog.log("crash", text)
        log.add(0, CrashLogEntry(Clock.now(), text))
        // Newest first, capped at 40 entries.
        while (log.size > 40) log.removeAt(log.size - 1)
        Bus.changed()
    }

    private fun sendText(body: String, numbers: List<String>, isTest: Boolean) {
        if (!CrashHooks.canSendTexts()) {
            setResult("text", "Text not sent: QuateRel isn't allowed to send texts. Allow it in Settings > Apps > QuateRel > Permissions.")
            note("Text not sent: no permission to send texts.")
            return
        }
        val ok = CrashHooks.sendText(numbers, body)
        if (ok) {
            val what = if (isTest) "Sent the test text to ${numbers.size} contact${if (numbers.size == 1) "" else "s"}."
                       else "Sent the text to ${numbers.size} contact${if (numbers.size == 1) "" else "s"}."
            setResult("text", what); note("Text sent.")
        } else { setResult("text", "Could not send the text."); note("Could not send the text.") }
    }

    private fun sendToNtfy(body: String, topic: String, isTest: Boolean, isClear: Boolean) {
        // The topic goes in as a URL path segment. URLEncoder form-encodes it, so a space becomes
        // '+'.
        val enc = try { URLEncoder.encode(topic, "UTF-8") } catch (e: Exception) { null }
        if (enc.isNullOrEmpty()) { setResult("ntfy", "Backup topic is not valid."); return }
        val title = when {
            isClear -> "QuateRel all clear"
            isTest -> "QuateRel test"
            else -> "QuateRel CRASH ALERT"
        }
        val priority = if (isTest || isClear) "default" else "urgent"
        val tags = if (isTest || isClear) "white_check_mark" else "rotating_light"
        setResult("ntfy", "Sending backup alert...")
        CrashHooks.post("${Cfg.ntfyBase}/$enc", body,
            mapOf("Title" to title, "Priority" to priority, "Tags" to tags)) { code ->
            Core.post {
                // Only a 2xx status counts as sent. A null code means no response came back.
                if (code != null && code in 200..299) setResult("ntfy", if (isTest) "Backup test alert sent." else "Backup alert sent.")
                else setResult("ntfy", "Backup alert failed (${if (code == null) "no signal or a server problem" else "server said $code"}).")
            }
        }
    }
}
