/*
 * Keeps a live picture of the other riders in a group and trades every group message over one MQTT
 * topic derived from the group code. Outgoing messages are built as NearbyAlert objects and go
 * through transmit, which stamps a short id, seals the JSON with the group code and publishes it.
 * Incoming payloads come in through the MqttClient listener, are opened in receiveRelay,
 * deduplicated and radius-filtered in deliver, then routed by show to one handler per kind or
 * reserved ping address. Handlers write @Volatile fields for readers, each notice paired with a
 * private deadline that expire clears when tick runs. tick also moves silent riders to the lost
 * list and runs the stop, signal, slow-ahead, friend and convoy checks; the public entry points
 * and both relay callbacks lock on this instance.
 */
package com.quaterel.core

import java.util.UUID

/**
 * Group riding over an MQTT relay. Riders who share a group code see
 * each other's live status and exchange crash alerts, flags, pings,
 * check-ins, laps, start lines, challenges and convoy notices. Every
 * message is sealed with the group code.
 */
class RiderGroup(private val friends: FriendStore,
                 opener: SocketOpener = TlsOpener) : MqttClient.Listener {

    /**
     * The client id joins a fixed prefix with this device's nearbyId. The three texts are set
     * before any start; whatever status text the client later reports arrives through onState and
     * is copied into relayStatus.
     */
    private val mqtt = MqttClient("quaterel-" + Cfg.nearbyId, opener).apply {
        connectingText = "Connecting to the group..."
        connectedText = "Connected to the group"
        waitingText = "Waiting for mobile signal..."
    }
    /**
     * Holds "host|topic" of the connection started last, or empty while the relay is stopped.
     * applyTransports compares against it, so the client restarts only when the host or the topic
     * changes.
     */
    private var relayKey = ""
    var connected = false; private set
    var relayStatus = "Off"; private set
    /**
     * Ids of recent incoming messages, oldest first, read by deliver to drop repeats. It never
     * holds more than 81: when the 81st id is added, the oldest 20 are dropped, leaving 61.
     */
    private var seenMids = ArrayList<String>()

    /** The friend network, set after construction. */
    lateinit var net: FriendNet

    // this rider's own position and speed
    @Volatile var myLat: Double? = null; private set
    /**
     * myLat, myLon and myKmh are written only by updateSelf. While the position is still null,
     * every distance helper returns null and the position-based checks stay quiet.
     */
    @Volatile var myLon: Double? = null; private set
    @Volatile var myKmh = 0.0; private set
    /**
     * Heading in degrees, read only by checkSlowAhead; while it is null that check clears and does
     * nothing.
     */
    private var myCourse: Double? = null

    @Volatile var riders: List<RiderStatus> = emptyList()
    /** Riders we recently heard from and are waiting on. */
    @Volatile var lost: List<LostRider> = emptyList()
    val myId: String get() = Cfg.nearbyId
    val name: String get() = Cfg.riderName.trim()
    /**
     * Both are set together by updateLap and read only by gap; if either is null, gap returns null
     * for every rider.
     */
    private var myLapStartMs: Long? = null
    private var myTypicalLap: Double? = null
    /**
     * Time of the last status actually published, used by sendStatus to thin its updates.
     */
    private var lastRelayStatus = 0L
    /**
     * Time the slow-rider warning was last spoken; speech is held back until more than 15 s have
     * passed since.
     */
    private var lastSlowWarn = 0L
    /**
     * Each slow rider match pushes this 3 s ahead; slowAhead is cleared only after a check finds
     * no match past this time.
     */
    private var slowClearAt = 0L
    /**
     * Written by deliver for the message it is handling and read by show during the same call, so
     * it describes only the current message.
     */
    private var farAway = false

    /** Supply the lap being drawn, the marked start line and this rider's card. */
    var lapProvider: (() -> List<Pair<Double, Double>>?)? = null
    /**
     * The providers and callbacks start null; a null provider makes the share or card action
     * report nothing to send, and a null callback makes accepting an offer only clear it.
     */
    var lineProvider: (() -> StartLine?)? = null
    var cardProvider: (() -> RiderCard?)? = null
    var onLapAccepted: ((List<Pair<Double, Double>>) -> Unit)? = null
    var onLineAccepted: ((Double, Double, Double) -> Unit)? = null
    /**
     * Both default to false until the owner supplies real checks; powerSaver slows status updates
     * and crashOnProvider fills the crash field of each status.
     */
    var powerSaver: () -> Boolean = { false }
    var crashOnProvider: () -> Boolean = { false }

    /**
     * The last crash alert that carried a position. It stays after dismissIncoming and goes only
     * on clearCrashSpot, an all-clear from the same sender, or a newer positioned alert.
     */
    @Volatile var crashSpot: NearbyAlert? = null
    /**
     * The latest crash alert, with or without a position; a newer alert replaces it.
     */
    @Volatile var incoming: NearbyAlert? = null
    @Volatile var slowAhead: SlowAhead? = null
    @Volatile var cards: Map<String, RiderCard> = emptyMap()
    /**
     * Zero means no siren deadline; when set, expire switches the siren off once the time has
     * passed.
     */
    private var sirenUntil = 0L

    /** True while the relay should be connected. */
    val relayWanted: Boolean get() = Cfg.groupOn &&
        !Moderation.isOff("group") &&
        RelayCrypto.normalize(Cfg.groupCode).isNotEmpty() &&
        !Cfg.safeMode

    /** Plain words for why the group is on or off, or its relay status. */
    fun getGroupStatus(): String = when {
        // The checks run in priority order, so the first reason that stops the relay is the one
        // shown; only when none applies does the live relay status come through.
        !Cfg.groupOn -> "Off"
        Moderation.isOff("group") -> "Switched off by the developer for now."
        Cfg.safeMode -> "Safe mode is on, so the group is paused."
        // A code that normalizes to empty counts as no code, the same test relayWanted uses.
        RelayCrypto.normalize(Cfg.groupCode).isEmpty() -> "Add a group code to connect."
        else -> relayStatus
    }

    /**
     * Needs relayWanted as well as connected: a setting that turns the group off blocks sending at
     * once, even before applyTransports stops the client.
     */
    private val canReach get() = relayWanted && connected

    /**
     * Registered at construction, before applyTransports can start the client, so no callback is
     * missed.
     */
    init { mqtt.listener = this }

    /** Watches the group setting, the developer kill switch, safe mode,
     *  the group code and the broker, and opens or closes the relay. */
    @Synchronized
    fun applyTransports() {
        // Runs whenever a setting may have changed; it compares the wanted connection with the
        // current one instead of restarting each time.
        if (relayWanted) {
            // A blank host setting falls back to a default public broker.
            val host = Cfg.relayHost.trim().ifEmpty { "broker.hivemq.com" }
            val topic = RelayCrypto.topic(Cfg.groupCode)
            // With host "h" and topic "t" the key is "h|t". A new group code gives a new topic and
            // key, so the client is started again on the new topic; an unchanged key leaves the
            // running client alone.
            val key = "$host|$topic"
            if (key != relayKey) {
                relayKey = key
                mqtt.start(host, listOf(topic))
            }
        } else if (relayKey.isNotEmpty()) {
            // connected and relayStatus are reset here directly instead of waiting for a state
            // callback after stop.
            relayKey = ""; mqtt.stop(); connected = false; relayStatus = "Off"
        }
        // turning the group off clears every rider from the map
        if (!Cfg.groupOn || Moderation.isOff("group")) clearAll()
        // Readers are told on every call, changed or not.
        Bus.changed()
    }

    /**
     * Resets the rider lists and rider-derived notices. Crash alerts (incoming, crashSpot), flags,
     * pings, challenges and seenMids are left as they are.
     */
    private fun clearAll() {
        lost = emptyList(); riders = emptyList()
        slowAhead = null
        incomingCheckIn = null; stoppedRider = null
        lowBatteryNotice = null; lostSignalNotice = null
        signalAlerted.clear(); stillSince.clear(); stopAlerted.clear()
        friendOnline = null; friendSuggestion = null
        cards = emptyMap(); firstSeen.clear(); clearConvoyState()
    }

    /**
     * Forgetting relayKey makes the next applyTransports start the client afresh; relayStatus
     * keeps its last text.
     */
    @Synchronized fun shutdown() {
        mqtt.stop(); relayKey = ""; connected = false
    }

    override fun onState(connected: Boolean, text: String) { Core.post {
        synchronized(this) {
            this.connected = connected
            if (text != relayStatus) AppLog.log("relay", "Status: $text")
            relayStatus = text
        }
        Bus.changed()
    } }
    /**
     * The topic is ignored, since only the group topic is subscribed; the payload goes through
     * Core.post to receiveRelay.
     */
    override fun onMessage(topic: String, payload: ByteArray) { Core.post {
        receiveRelay(payload)
    } }

    /** A grouped friend got on. */
    @Synchronized
    fun showFriendOnline(who: String) {
        val now = Clock.now()
        // The notice lasts 10 s; expire removes it on the first tick after that.
        friendOnline = FriendNotice(who, now); friendOnlineUntil = now + 10_000
        Bus.changed()
    }

    @Synchronized
    fun updateSelf(lat: Double, lon: Double, kmh: Double, course: Double?) {
        // The slow-ahead check runs at once on the new fix rather than waiting for the next tick.
        myLat = lat; myLon = lon; myKmh = kmh; myCourse = course
        checkSlowAhead()
    }

    @Synchronized
    fun updateLap(startMs: Long?, typical: Double?) {
        // Either value may be null, which turns off gap until both are known again.
        myLapStartMs = startMs; myTypicalLap = typical
    }

    /** Low-rate live location for the group, sealed with the group code. */
    @Synchronized
    fun sendStatus(kmh: Double, course: Double?, lastLap: Double?,
                   bestLap: Double?, lapNo: Int, sinceLine: Double?) {
        // Copied to locals so the null checks below hold while the method runs.
        val lat = myLat; val lon = myLon
        // Any failed condition returns before the throttle timestamp is touched, so the first
        // allowed call afterwards sends at once.
        if (!Cfg.groupOn || !Cfg.shareStatus || Cfg.spectator ||
            lat == null || lon == null || !canReach) return
        // Speed goes out with one decimal: 57.34 km/h gives Math.round(573.4) = 573, sent as 57.3.
        val msg = NearbyAlert(name, round6(lat), round6(lon), false, senderId = myId,
            kind = "status", kmh = Math.round(10 * kmh) / 10.0, course = course,
            lastLap = lastLap, bestLap = bestLap, lapNo = lapNo,
            sinceLine = sinceLine)
        msg.color = Cfg.riderColor
        msg.bike = Cfg.riderBike.ifEmpty { null }
        // The convoy role is sent only while convoy mode is on; receivers treat a null role as not
        // in the convoy.
        msg.convoy = if (Cfg.convoyOn) Cfg.convoyRole else null
        msg.crash = crashOnProvider()
        // Any battery reading outside 0..100 is sent as null.
        msg.batt = DeviceMonitor.batteryPct.let { if (it in 0..100) it else null }
        val now = Clock.now()
        // saver mode thins the updates from about one a second to one every three
        if (now - lastRelayStatus < if (powerSaver()) 2900 else 900) return
        // The timestamp moves even if transmit then returns 0, so a failed send is not retried
        // until the next interval.
        lastRelayStatus = now
        transmit(msg)
    }

    /** Gives the message a fresh id, seals it with the group code and
     *  publishes it. Returns 1 if it went out, else 0. */
    private fun transmit(msg: NearbyAlert): Int {
        // Eight characters of a random UUID, used by receivers in deliver to drop repeats. A new
        // id is given on every call, even when nothing is published.
        msg.mid = UUID.randomUUID().toString().take(8)
        // The same test as canReach, read again here because some callers only check groupOn.
        if (relayWanted && connected) {
            // If sealing gives null, nothing is published and 0 comes back.
            val sealed = RelayCrypto.seal(Json.write(msg.toJson())
                .toByteArray(Charsets.UTF_8), Cfg.groupCode) ?: return 0
            mqtt.publish(RelayCrypto.topic(Cfg.groupCode), sealed, false)
            // 1 means the payload was handed to publish, not that any rider received it.
            return 1
        }
        return 0
    }

    /** A sealed relay message from the group's room. */
    @Synchronized
    private fun receiveRelay(data: ByteArray) {
        // Payloads that arrive after the group is turned off but before the client stops are
        // discarded.
        if (!relayWanted) return
        // A payload that does not open with the current group code is dropped without a log line.
        val open = RelayCrypto.open(data, Cfg.groupCode)?.let {
            String(it, Charsets.UTF_8) } ?: return
        // Anything that is not a JSON object is dropped before any handler sees it.
        val msg = NearbyAlert.fromJson(Json.parseOrNull(open) as? Map<String, Any?> ?: return)
        // The relay echoes this rider's own messages back; they are dropped here by sender id,
        // since deliver does not check the sender.
        if (msg.senderId == myId) return
        deliver(msg)
    }

    // One place every incoming message goes.
    @Synchronized
    fun deliver(msg: NearbyAlert) {
        // drop messages already seen
        msg.mid?.let {
            // A message without a mid skips the repeat check and is always delivered.
            if (it in seenMids) return; seenMids.add(it)
            // Example: at 81 ids the first 20 go and 61 remain, so a repeat is caught only while
            // its id is among the recent ones.
            if (seenMids.size > 80) seenMids = ArrayList(seenMids.drop(20))
        }
        // beyond the relay radius: flags and check-ins are dropped,
        // crash alerts are marked as far away
        farAway = false
        // The sender's position and this rider's are both copied first; if any is missing or
        // relayRadius is 0 or less, no radius rule applies.
        val lat0 = msg.lat; val lon0 = msg.lon
        val la = myLat; val lo = myLon
        if (Cfg.relayRadius > 0 && lat0 != null && lon0 != null
            && la != null && lo != null
            && metresBetween(la, lo, lat0, lon0) > Cfg.relayRadius) {
            // Flags and check-ins from beyond the radius are dropped; status, laps, lines and
            // pings pass at any distance.
            if (msg.kind == "flag" || msg.kind == "checkin") return
            // Only a plain crash alert (no kind, not a reply, not a clear) is marked far away,
            // which show uses to skip the siren.
            farAway = msg.kind == null && msg.reply == null
                && msg.cleared != true
        }
        // Readers are told after every delivered message, even ones the handler ignored.
        show(msg); Bus.changed()
    }
    /**
     * Metres to the sender of incoming at the moment it arrived, or null if either side had no
     * position; it is not updated as the riders move.
     */
    @Volatile var incomingDistance: Double? = null

    /**
     * Returns null when the message or this rider lacks a position; every notice's distance comes
     * from here.
     */
    private fun distanceFrom(a: NearbyAlert): Double? {
        val lat = a.lat ?: return null; val lon = a.lon ?: return null
        val la = myLat ?: return null; val lo = myLon ?: return null
        return metresBetween(la, lo, lat, lon)
    }

    /**
     * Routing order matters: pings with a reserved toId go to their own handlers first, other
     * pings reach handlePing, and a message with no kind or an unrecognised kind falls to the
     * crash-alert path below.
     */
    private fun show(a: NearbyAlert) {
        // dispatch by reserved name
        if (a.kind == "ping") {
            when (a.toId) {
                "#pin" -> { handlePin(a); return }
                "#batt" -> { handleBattery(a); return }
                "#card" -> { handleCard(a); return }
                "#chal" -> { handleChallenge(a); return }
                "#fcode" -> { handleFriendCode(a); return }
                "#chalwin" -> { handleChallengeWin(a); return }
                "#regroup" -> { handleRegroup(a); return }
            }
        }
        when (a.kind) {
            "status" -> { handleStatus(a); return }
            "lap" -> { handleLap(a); return }
            "flag" -> { handleFlag(a); return }
            "line" -> { handleLine(a); return }
            "ping" -> { handlePing(a); return }
            "checkin" -> { handleCheckIn(a); return }
        }
        // A reply is acted on only if it is addressed to this rider; replies meant for others stop
        // here too.
        if (a.reply != null) {
            // someone replied to a crash alert you sent
            if (a.toId == myId) {
                // A reply to a test alert also sets pingResult, so a rehearsal shows that it
                // worked both ways.
                if (a.isTest) pingResult = "${a.name.ifEmpty { "A rider" }} replied: on my way."
                onHelp?.invoke(a.name, distanceFrom(a))
            }
            return
        }
        // Check-in and regroup clears carry their own kinds and were routed above, so only crash
        // all-clears reach this branch.
        if (a.cleared == true) {
            if (crashSpot?.senderId == a.senderId) crashSpot = null
            // The siren and the spoken reassurance happen only when the current alert came from
            // this same sender.
            if (incoming != null && incoming?.senderId == a.senderId) {
                incoming = null; incomingDistance = null
                Fx.siren(false); sirenUntil = 0L
                Fx.say("${a.name.ifEmpty { "The rider" }} says they're OK.")
            }
            return
        }
        // The newest alert replaces any earlier one. crashSpot changes only when this alert has a
        // position, so an alert without one keeps the previous spot on the map.
        incoming = a
        if (a.lat != null && a.lon != null) crashSpot = a
        // Reset so this rider can answer the new alert with sendOnMyWay.
        repliedOnWay = false
        AppLog.log("nearby", if (a.isTest) "Test alert received." else "Crash alert received from a nearby rider.")
        incomingDistance = distanceFrom(a)
        val who = a.name.ifEmpty { "A rider" }
        Fx.haptic(if (a.isTest) "warning" else "error")
        // Three cases: a test alert is only spoken, a far one is spoken without the siren, and a
        // near real one starts the siren for 15 s, which expire then stops.
        if (a.isTest) Fx.say("Test alert from $who.")
        else if (farAway) Fx.say("$who may have crashed, but they are far from you.")
        else {
            Fx.siren(true); sirenUntil = Clock.now() + 15_000
            Fx.say("Rider down nearby. $who may have crashed.")
        }
    }

    /** Sends a crash alert over the group route. */
    @Synchronized
    fun sendAlert(lat: Double?, lon: Double?, isTest: Boolean, note: String): Boolean {
        // Does not test the connection itself; transmit does, and the result is true only if the
        // alert was published.
        if (!Cfg.groupOn) return false
        return transmit(NearbyAlert(name, lat, lon, isTest, note, myId)) > 0
    }

    @Volatile var repliedOnWay = false
    @Synchronized
    fun sendOnMyWay() {
        // Only one reply per alert: the flag is set before sending, so a send that fails is not
        // retried, and show resets it when a new alert arrives.
        val a = incoming ?: return
        if (repliedOnWay) return
        repliedOnWay = true
        Fx.siren(false); sirenUntil = 0L
        // The reply repeats the original's test flag, so a reply to a test alert lands in the
        // sender's pingResult.
        transmit(NearbyAlert(name, myLat, myLon, a.isTest, senderId = myId,
            reply = "onTheWay", toId = a.senderId))
        Bus.changed()
    }
    @Synchronized
    fun sendAllClear(isTest: Boolean) {
        if (!Cfg.groupOn) return
        // No position is sent; receivers match the clear to the earlier alert by sender id.
        transmit(NearbyAlert(name, null, null, isTest, senderId = myId, cleared = true))
    }

    // ===== Hazard + check-in =====

    @Volatile var flagResult = ""
    /**
     * pingResult is set directly and expire never clears it; pingSentText goes through say.
     */
    @Volatile var pingResult = ""
    @Volatile var pingSentText = ""

    // set a temporary result: show it, clear it after four seconds
    private fun say(text: String, set: (String) -> Unit) {
        set(text); resultsClearAt = Clock.now() + 4_000; Bus.changed()
    }
    /**
     * One deadline shared by flagResult, pingSentText and challengeSent: any call to say pushes
     * back the clearing of all three.
     */
    private var resultsClearAt = 0L

    /** Flags a hazard to the group; the result shows in flagResult. */
    @Synchronized
    fun sendFlag(flag: String) {
        // The message names the setting the rider must turn on; nothing is sent.
        if (!Cfg.groupOn) { say("Turn on Alert nearby riders first.") { flagResult = it }; return }
        val sent = transmit(NearbyAlert(name, myLat, myLon, false, senderId = myId,
            kind = "flag", flag = flag))
        // "No riders connected" covers every zero from transmit, including a seal that failed.
        say(if (sent > 0) "Flag sent." else "No riders connected right now.") { flagResult = it }
        // The haptic follows whether the flag went out.
        Fx.haptic(if (sent > 0) "success" else "warning")
    }

    /** A test alert so riders can rehearse. */
    @Synchronized
    fun sendTestPing() {
        // Both results are written to pingResult directly, so they stay until replaced.
        if (!Cfg.groupOn) { pingResult = "Turn on Alert nearby riders first."; return }
        if (!canReach) { pingResult = "No riders connected right now."; return }
        // canReach was checked just above, so the message is sent without further checks here; the
        // return value of sendAlert is not read.
        sendAlert(myLat, myLon, true, "This is a test ping.")
        pingResult = "Test ping sent."
    }

    @Volatile var incomingFlag: IncomingFlag? = null
    @Volatile var incomingCheckIn: IncomingCheckIn? = null
    private var flagUntil = 0L
    /**
     * flagUntil and checkInUntil are the deadlines expire checks for incomingFlag and
     * incomingCheckIn.
     */
    private var checkInUntil = 0L

    private fun handleFlag(a: NearbyAlert) {
        // deliver can be called without passing through receiveRelay, so each handler repeats the
        // own-sender check.
        if (a.senderId == myId) return
        // A flag without a name is treated as "hazard"; the notice lasts 15 s.
        val f = IncomingFlag(a.name, a.flag ?: "hazard", distanceFrom(a), Clock.now())
        incomingFlag = f
        flagUntil = f.timeMs + 15_000
        Fx.haptic(if (f.isClear) "success" else "warning")
        Fx.say(f.speech)
        AppLog.log("nearby", "Flag received: ${f.flag}.")
    }

    @Synchronized
    fun sendCheckIn(stoppedFor: Double, manual: Boolean) {
        val la = myLat; val lo = myLon
        // A check-in always needs a position; without one nothing is sent, not even the manual
        // result text.
        if (!Cfg.groupOn || la == null || lo == null) return
        // Receivers treat a stoppedFor under one second as a request for a hand rather than a long
        // stop.
        val sent = transmit(NearbyAlert(name, round6(la), round6(lo), false, senderId = myId,
            kind = "checkin", stoppedFor = stoppedFor))
        // Only a manual check-in shows a result and a haptic; an automatic one only logs.
        if (manual) { say(if (sent > 0) "Riders told you need a hand." else "No riders connected right now.") { flagResult = it }
            Fx.haptic(if (sent > 0) "success" else "warning") }
        AppLog.log("nearby", "Check-in sent${if (manual) " (manual)" else ""}.")
    }
    /** The rider is moving again: cancel our check-in everywhere. */
    @Synchronized
    fun sendCheckInClear() {
        // kind "checkin" with cleared set routes the clear to handleCheckIn on receivers, not to
        // the crash all-clear path.
        if (!Cfg.groupOn) return
        transmit(NearbyAlert(name, null, null,
            false, senderId = myId, cleared = true, kind = "checkin"))
    }

    @Volatile var lowBatteryNotice: LowBatteryNotice? = null
    /**
     * The low-battery notice lasts 20 s from the last notice received.
     */
    private var batteryUntil = 0L
    @Synchronized
    fun sendBatteryLow(pct: Int) {
        if (!Cfg.groupOn) return
        // The percentage travels as text in the note field.
        transmit(NearbyAlert(name, null, null, false, pct.toString(), myId,
            kind = "ping", toId = "#batt"))
    }
    private fun handleBattery(a: NearbyAlert) {
        // Shown only if this rider wants battery alerts; a note that is not a whole number is
        // ignored.
        if (!Cfg.batteryAlerts || a.senderId == myId) return
        val pct = a.note.toIntOrNull() ?: return
        lowBatteryNotice = LowBatteryNotice(a.name, pct, Clock.now())
        batteryUntil = Clock.now() + 20_000
        Fx.haptic("warning")
        Fx.say("${a.name.ifEmpty { "A rider" }}'s phone battery is low.")
        AppLog.log("nearby", "Battery notice received.")
    }

    // Stopped-rider alert: from riding data already sent, nothing new.
    private val stillSince = HashMap<String, Long>()
    /**
     * stillSince maps each rider to when they were first seen under 3 km/h; stopAlerted holds
     * those already alerted for the current stop.
     */
    private val stopAlerted = HashSet<String>()
    private var stoppedUntil = 0L

    /** Called for each status update from a rider. */
    private fun trackStop(r: RiderStatus) {
        // The first slow timestamp is kept, so a stop is timed from its start. Going 3 km/h or
        // faster clears both sets, so a later stop can alert again.
        if (r.kmh < 3.0) { if (stillSince[r.id] == null) stillSince[r.id] = Clock.now() }
        else { stillSince.remove(r.id); stopAlerted.remove(r.id)
            if (stoppedRider?.id == r.id) stoppedRider = null }
    }

    private fun checkStopped() {
        // Checks only while this rider is doing at least 8 km/h.
        if (!Cfg.groupOn || !Cfg.stopAlerts || myKmh < 8) return
        val now = Clock.now()
        for ((id, since) in stillSince.toList()) {
            if (id in stopAlerted) continue
            val secs = (now - since) / 1000.0
            // The setting is in minutes: with 2 the rider must have been still for 120 s.
            if (secs < Cfg.stopAlertMinutes * 60) continue
            // A rider no longer in the list is skipped without being marked.
            val r = riders.firstOrNull { it.id == id } ?: continue
            // Marked before the check-in test, so a rider who already asked for a hand is never
            // alerted for this stop either.
            stopAlerted.add(id)
            // skip a rider who already sent a check-in
            if (incomingCheckIn?.id == id) continue
            val myLat0 = myLat; val myLon0 = myLon
            // The distance is null if this rider has no position.
            val d = if (myLat0 != null && myLon0 != null) metresBetween(myLat0, myLon0, r.lat, r.lon) else null
            stoppedRider = StoppedRiderNotice(id, r.name, secs, d, now)
            // The notice lasts 40 s.
            stoppedUntil = now + 40_000
            Fx.haptic("warning")
            Fx.say("${r.name.ifEmpty { "A rider" }} has stopped.")
            AppLog.log("nearby", "A rider has stopped for a while.")
            // At most one new notice per tick; other stopped riders are looked at on later ticks.
            break
        }
    }
    @Volatile var stoppedRider: StoppedRiderNotice? = null

    // ===== Sharing: a lap and a start line =====

    @Volatile var shareResult = ""
    /**
     * incomingLap and incomingLine hold one pending offer each; a newer offer replaces the old
     * one.
     */
    @Volatile var incomingLap: IncomingLap? = null
    @Volatile var incomingLine: IncomingLine? = null

    @Synchronized
    fun shareLap() {
        if (!Cfg.groupOn) { shareResult = "Turn on Alert nearby riders first."; return }
        // A missing provider, or one that returns null, counts as no lap.
        val lap = lapProvider?.invoke().orEmpty()
        if (lap.size < 3) { shareResult = "Draw a test lap first."; return }
        // Keeps every stride-th point: 450 points gives stride 3 and 150 sent; 299 points gives
        // stride 1 and all 299 sent.
        val stride = Math.max(1, lap.size / 150)
        // Each point becomes a two-number list, the shape handleLap requires.
        val simple = lap.filterIndexed { i, _ -> i % stride == 0 }
            .map { listOf(round6(it.first), round6(it.second)) }
        // shareResult is never cleared by expire; it stays until the next share or accept.
        shareResult = if (transmit(NearbyAlert(name, null, null, false, senderId = myId,
            kind = "lap", path = simple)) > 0)
            "Lap sent. The other rider taps Use it." else "No riders connected right now."
    }

    @Synchronized
    fun shareStartLine() {
        if (!Cfg.groupOn) { shareResult = "Turn on Alert nearby riders first."; return }
        val line = lineProvider?.invoke()
        if (line == null) { shareResult = "Set a start line first."; return }
        // The line's heading rides in the course field, which handleLine reads back.
        shareResult = if (transmit(NearbyAlert(name, round6(line.lat), round6(line.lon),
            false, senderId = myId, kind = "line", course = line.headingDeg)) > 0)
            "Start line sent. The other rider taps Use it." else "No riders connected right now."
    }

    @Synchronized
    fun acceptLap() {
        val l = incomingLap
        if (l != null) {
            onLapAccepted?.invoke(l.points)
            shareResult = "Lap loaded."
        }
        // The offer is cleared whether or not one was pending.
        incomingLap = null; Bus.changed()
    }

    @Synchronized
    fun acceptLine() {
        val l = incomingLine
        if (l != null) {
            onLineAccepted?.invoke(l.lat, l.lon, l.headingDeg)
            shareResult = "Start line loaded."
        }
        // As with laps, the offer is cleared either way.
        incomingLine = null; Bus.changed()
    }

    private fun handleLap(a: NearbyAlert) {
        if (a.senderId == myId) return
        val path = a.path ?: return
        // Points without exactly two numbers are skipped; fewer than three good points drops the
        // whole offer.
        val pts = path.mapNotNull { p -> if (p.size == 2) p[0] to p[1] else null }
        if (pts.size < 3) return
        incomingLap = IncomingLap(a.name, pts)
        Fx.haptic("success")
    }
    private fun handleLine(a: NearbyAlert) {
        // All three values are required; a line missing any of them is ignored.
        val lat = a.lat ?: return; val lon = a.lon ?: return; val h = a.course ?: return
        if (a.senderId == myId) return
        incomingLine = IncomingLine(a.name, lat, lon, h)
        Fx.haptic("success")
    }

    private fun handleCheckIn(a: NearbyAlert) {
        if (a.senderId == myId) return
        if (a.cleared == true) {
            // The return runs for every clear, matched or not; only a notice from this same sender
            // is removed.
            if (incomingCheckIn?.id == a.senderId) incomingCheckIn = null; return
        }
        // A missing stoppedFor counts as 0, which makes it a request for a hand.
        val secs = a.stoppedFor ?: 0.0
        val hard = secs < 1.0
        val now = Clock.now()
        // A sender with no id is stored with an empty id.
        incomingCheckIn = IncomingCheckIn(a.senderId ?: "", a.name, secs, hard, distanceFrom(a),
            a.lat, a.lon, now)
        // The check-in notice lasts three minutes.
        checkInUntil = now + 180_000
        val who = a.name.ifEmpty { "A rider" }
        Fx.haptic("warning")
        Fx.say("$who${if (hard) " needs a hand." else " has been stopped on the track. Check on them."}")
        AppLog.log("nearby", "Check-in received.")
    }

    // ===== Find a rider / who is near =====

    @Volatile var incomingPing: IncomingPing? = null
    /**
     * The ping notice lasts 8 s.
     */
    private var pingUntil = 0L
    /** Ping one rider (riderId set) or everyone in the group (null). */
    @Synchronized
    fun sendPing(riderId: String?, riderName: String?) {
        // With the group off the ping is dropped silently.
        if (!Cfg.groupOn) { return }
        if (!canReach) { say("No riders connected right now.") { pingSentText = it }; return }
        // A null toId reaches everyone. A rider id equal to one of the reserved "#" names would be
        // routed to that handler on receivers instead of handlePing.
        transmit(NearbyAlert(name, myLat, myLon, false, senderId = myId,
            kind = "ping", toId = riderId))
        val msg = if (riderId == null) "Pinged everyone."
            else "Pinged ${if (riderName.isNullOrEmpty()) "rider" else riderName}."
        say(msg) { pingSentText = it }; Fx.haptic("success")
    }

    private fun handlePing(a: NearbyAlert) {
        if (a.senderId == myId) return
        // Acted on when sent to everyone or to this rider; pings for others stop here.
        if (a.toId != null && a.toId != myId) return
        val now = Clock.now()
        incomingPing = IncomingPing(a.name, distanceFrom(a), now); pingUntil = now + 8_000
        Fx.haptic("warning"); Fx.beep("ping")
        Fx.say("${a.name.ifEmpty { "A rider" }} pinged you.")
    }

    /** Lap-time gap to a rider in seconds, wrapped to within half a lap;
     *  positive when the rider is further into the lap than me. */
    fun gap(r: RiderStatus): Double? {
        // All three values are needed; without them there is no gap.
        val start = myLapStartMs ?: return null
        val typical = myTypicalLap ?: return null
        val since = r.sinceLine ?: return null
        // A typical lap of 5 s or less gives no gap.
        if (typical <= 5.0) return null
        val now = Clock.now()
        // The rider's time into their lap now, less mine, wrapped by the lap length. Example:
        // typical 90 s, my lap began 30 s ago, their sinceLine 50 reported 2 s ago: 52 − 30 = 22,
        // so they are 22 s ahead.
        var d = (since + (now - r.updatedMs) / 1000.0 - (now - start) / 1000.0) % typical
        // Kotlin's % keeps the sign, so d lies between −90 and 90 in the example; a raw 70 becomes
        // −20 (20 s behind), a raw −70 becomes 20.
        if (d > typical / 2) d -= typical
        else if (d < -typical / 2) d += typical
        return d
    }

    /** The fresh rider with the smallest lap gap, and that gap. */
    val nearestGap: Pair<String, Double>?
        get() {
            val now = Clock.now()
            var best: Pair<String, Double>? = null
            for (r in riders) {
                // Only riders heard from in the last 6 s count.
                if (now - r.updatedMs >= 6_000) continue
                val g = gap(r) ?: continue
                // A later rider replaces the best only with a strictly smaller absolute gap, so on
                // a tie the earlier one stays.
                if (best != null && !(Math.abs(g) < Math.abs(best.second))) continue
                best = r.name.ifEmpty { "Rider" } to g
            }
            return best
        }

    fun distanceTo(r: RiderStatus): Double? {
        val la = myLat ?: return null; val lo = myLon ?: return null
        // Null until this rider has a position.
        return metresBetween(la, lo, r.lat, r.lon)
    }

    private fun handleStatus(s: NearbyAlert) {
        val id = s.senderId ?: return
        // A status message missing id, position or speed is ignored.
        val lat = s.lat ?: return; val lon = s.lon ?: return; val kmh = s.kmh ?: return
        if (id == myId) return
        // updatedMs is this device's receive time, not the sender's clock, so the freshness checks
        // are free of clock skew.
        val r = RiderStatus(id, s.name, kmh, lat, lon, s.course, s.lastLap, s.bestLap, s.lapNo,
            s.sinceLine, Clock.now(), s.color, s.bike, s.convoy, s.crash, s.batt)
        // Hearing from a rider again takes them off the lost list and resets their lost-signal
        // state, so a later silence can alert again.
        lost = lost.filter { it.id != id }
        signalAlerted.remove(id)
        if (lostSignalNotice?.id == id) lostSignalNotice = null
        // isNew must be worked out before the list is replaced, since noteRider acts only on new
        // riders.
        val isNew = riders.none { it.id == id }
        // A new rider is added at the end; a known one is swapped in place, keeping the order.
        riders = if (isNew) riders + r else riders.map { if (it.id == id) r else it }
        noteRider(r, isNew)
        trackStop(r)
        checkSlowAhead()
    }

    /** Moves silent riders to the lost list, expires notices and runs the checks. */
    @Synchronized
    fun tick() {
        // Riders silent for 10 s or more move to the lost list, which is kept newest first.
        val now = Clock.now()
        val fresh = riders.filter { now - it.updatedMs < 10_000 }
        // The lost list is rebuilt only when some rider has gone stale.
        if (fresh.size != riders.size) {
            var gone = lost
            for (r in riders) {
                if (now - r.updatedMs >= 10_000) {
                    stillSince.remove(r.id); stopAlerted.remove(r.id)
                    if (stoppedRider?.id == r.id) stoppedRider = null
                    // Each stale rider goes to the front, replacing any older entry with the same
                    // id; their stop tracking is cleared too.
                    gone = listOf(LostRider(r.id, r.name, r.lat, r.lon, r.kmh, r.course, r.updatedMs)) +
                        gone.filter { it.id != r.id }
                }
            }
            // At most ten lost riders are kept.
            lost = gone.take(10)
            riders = fresh
        }
        // lost riders are forgotten after three hours
        if (lost.any { now - it.lastSeenMs > 10_800_000 })
            lost = lost.filter { now - it.lastSeenMs <= 10_800_000 }
        // Notices are expired first, then the checks run on the updated lists and may set new
        // ones.
        expire(now)
        checkSlowAhead()
        checkStopped()
        checkSignal(now)
        friendTick()
        convoyTick()
        // Readers are told on every tick.
        Bus.changed()
    }

    @Volatile var lostSignalNotice: LostSignalNotice? = null
    private val signalAlerted = HashSet<String>()
    /**
     * signalAlerted holds lost riders already announced; it empties for a rider when their status
     * arrives again.
     */
    private var signalUntil = 0L

    private fun checkSignal(now: Long) {
        if (!Cfg.groupOn || !Cfg.signalAlerts) return
        for (r in lost) {
            // Only riders who were moving at 8 km/h or more when last heard count.
            if (r.id in signalAlerted || r.kmh < 8.0) continue
            val secs = (now - r.lastSeenMs) / 1000.0
            // Only silences of 20 s to under 10 min alert. Example: last heard 25 s ago at 40 km/h
            // alerts; the same at 5 km/h does not.
            if (secs < 20.0 || secs >= 600.0) continue
            signalAlerted.add(r.id)
            lostSignalNotice = LostSignalNotice(r.id, r.name, now)
            signalUntil = now + 20_000
            Fx.haptic("warning")
            Fx.say("${r.name.ifEmpty { "A rider" }} has lost signal.")
            AppLog.log("nearby", "A moving rider lost signal.")
            // At most one lost-signal notice per tick.
            return
        }
    }

    /**
     * Each notice is dropped once the current time is past its deadline; the siren and result
     * deadlines use 0 for none.
     */
    private fun expire(now: Long) {
        if (incomingPing != null && now > pingUntil) incomingPing = null
        if (incomingFlag != null && now > flagUntil) incomingFlag = null
        if (incomingCheckIn != null && now > checkInUntil) incomingCheckIn = null
        if (lowBatteryNotice != null && now > batteryUntil) lowBatteryNotice = null
        if (stoppedRider != null && now > stoppedUntil) stoppedRider = null
        if (lostSignalNotice != null && now > signalUntil) lostSignalNotice = null
        if (friendOnline != null && now > friendOnlineUntil) friendOnline = null
        if (friendSuggestion != null && now > suggestionUntil) friendSuggestion = null
        if (incomingChallenge != null && now > challengeUntil) incomingChallenge = null
        if (challengeResult != null && now > resultUntil) challengeResult = null
        if (regroupBanner && now > bannerUntil) regroupBanner = false
        if (sirenUntil != 0L && now > sirenUntil) {
            sirenUntil = 0L; Fx.siren(false)
        }
        if (resultsClearAt != 0L && now > resultsClearAt) {
            resultsClearAt = 0L
            // pingResult and shareResult are not cleared here.
            flagResult = ""; pingSentText = ""; challengeSent = ""
        }
    }

    /** Warns about a much slower rider close ahead on my heading. */
    private fun checkSlowAhead() {
        val la = myLat; val lo = myLon; val course = myCourse
        // Off, no fix, no heading, or under 20 km/h: the warning clears at once rather than after
        // its 3 s hold.
        if (!Cfg.groupOn || !Cfg.slowAheadAlerts || la == null || lo == null
            || course == null || myKmh < 20.0) {
            if (slowAhead != null) slowAhead = null
            return
        }
        val now = Clock.now()
        var best = Double.MAX_VALUE
        var slow: RiderStatus? = null
        for (r in riders) {
            // Only riders heard from in the last 6 s count.
            if (now - r.updatedMs >= 6_000) continue
            val d = metresBetween(la, lo, r.lat, r.lon)
            // The rider must be more than 8 m and less than 120 m away.
            if (d <= 8.0 || d >= 120.0) continue
            // They must lie within 40 degrees of this rider's heading, so riders to the side or
            // behind do not count.
            if (angleDiff(bearingDegrees(la, lo, r.lat, r.lon), course) >= 40.0) continue
            val theirCourse = r.course
            // A rider heading more than 100 degrees away from this rider's heading is skipped; one
            // with no known heading is kept.
            if (theirCourse != null && angleDiff(theirCourse, course) > 100.0) continue
            // They must be at least 15 km/h slower and under 60% of this rider's speed: at 60 km/h
            // that means under 36, at 30 km/h under 15. The nearest such rider wins.
            if (r.kmh < myKmh - 15 && r.kmh < myKmh * 0.6 && d < best) {
                slow = r; best = d
            }
        }
        if (slow != null) {
            slowAhead = SlowAhead(slow.name, best, slow.kmh)
            // Each match refreshes the notice and extends the hold; speech is throttled
            // separately.
            slowClearAt = now + 3_000
            if (now - lastSlowWarn > 15_000) {
                lastSlowWarn = now
                Fx.haptic("warning")
                Fx.say("Slow rider ahead.")
            }
        } else if (slowAhead != null && now > slowClearAt) {
            slowAhead = null
        }
    }

    @Synchronized
    fun dismissIncoming() {
        // crashSpot is kept, so the spot stays on the map after the alert is dismissed.
        incoming = null
        Fx.siren(false); sirenUntil = 0L
        Bus.changed()
    }

    @Synchronized
    fun clearCrashSpot() {
        // Removes the spot only; incoming is untouched.
        crashSpot = null; Bus.changed()
    }

    // ===== Hazard pins =====

    @Synchronized
    fun sendPin(pin: HazardPin) {
        if (!Cfg.groupOn) return
        // The pin note rides in note, and the pin id and kind in the pinId and pinKind fields.
        val msg = NearbyAlert(name, pin.lat, pin.lon, false, pin.note, myId,
                              kind = "ping", toId = "#pin")
        msg.pinId = pin.id; msg.pinKind = pin.kind
        transmit(msg)
    }
    private fun handlePin(a: NearbyAlert) {
        val lat = a.lat ?: return; val lon = a.lon ?: return
        if (a.senderId == myId) return
        // A pin without an id gets a new random one; a pin without a kind is treated as "other".
        val pin = HazardPin(a.pinId ?: UUID.randomUUID().toString().take(8), lat, lon,
            a.pinKind ?: "other", a.note, Clock.now(), null)
        HazardStore.receive(pin, a.name)
        AppLog.log("nearby", "Hazard pin received.")
    }

    @Volatile var incomingChallenge: ChallengeNotice? = null
    /**
     * The invite notice lasts 60 s.
     */
    private var challengeUntil = 0L
    /** The challenge you are on, and the friend who beat it. */
    @Volatile var challengeActive: ChallengeNotice? = loadChallenge()
    /**
     * challengeResult shows a beaten challenge for 30 s; challengeSent clears with the other say
     * results.
     */
    @Volatile var challengeResult: ChallengeNotice? = null
    private var resultUntil = 0L
    @Volatile var challengeSent = ""

    private fun loadChallenge(): ChallengeNotice? {
        // Loaded once at construction, so an accepted challenge lasts across restarts.
        val s = getDouble(Db.store, "challengeSecs", 0.0)
        val id = Db.store.getString("challengeFromId") ?: return null
        // Both a positive time and a sender id are needed; otherwise there is no active challenge.
        if (s <= 0) return null
        return ChallengeNotice(id, Db.store.getString("challengeFrom") ?: "",
            s, Db.store.getString("challengeTrack") ?: "", Clock.now(), "active")
    }
    private fun saveChallenge() {
        val c = challengeActive
        if (c != null) {
            // The challenge is written under four keys; with no challenge, all four are written as
            // null.
            putDouble(Db.store, "challengeSecs", c.seconds); Db.store.putString("challengeFromId", c.fromId)
            Db.store.putString("challengeFrom", c.name); Db.store.putString("challengeTrack", c.track)
        } else listOf("challengeSecs", "challengeFromId", "challengeFrom", "challengeTrack")
            .forEach { Db.store.putString(it, null) }
    }

    /** Challenge a friend to beat a lap time. Over the friend network
     *  when linked, else through the group. */
    @Synchronized
    fun sendChallenge(friend: Friend, seconds: Double, track: String) {
        // The friend network is tried first. If the friend is not linked, friends are off, or that
        // send fails, the group is used instead.
        if (friend.linked && Cfg.friendsOn && net.sendChallenge(friend, seconds, track)) {
            say("Challenge sent to ${friend.shown}.") { challengeSent = it }
            Fx.haptic("success"); return
        }
        // fallback: send it through the group
        if (Cfg.groupOn && canReach) {
            // The note carries "seconds|track"; the receiver splits only at the first "|", so a
            // track name may contain one.
            val msg = NearbyAlert(name, null, null, false,
                "$seconds|$track", myId, kind = "ping", toId = "#chal")
            // pinId names the addressee, by rider id when known and by the friend's own id
            // otherwise.
            msg.pinId = friend.riderId ?: friend.id
            transmit(msg)
            say("Challenge sent to ${friend.shown}.") { challengeSent = it }
            Fx.haptic("success"); return
        }
        // Reached only when neither route could send.
        say("Nobody is connected right now.") { challengeSent = it }
    }
    private fun handleChallenge(a: NearbyAlert) {
        val senderId = a.senderId ?: return
        // Challenges addressed to other riders stop here.
        if (a.pinId != myId) return          // the message names its addressee
        val parts = a.note.split("|", limit = 2)
        val secs = parts.firstOrNull()?.toDoubleOrNull() ?: return
        // A time that is missing, not a number, or not above zero is ignored.
        if (secs <= 0) return
        val now = Clock.now()
        // The track is empty when the note has no "|".
        incomingChallenge = ChallengeNotice(senderId, a.name, secs, if (parts.size > 1) parts[1] else "",
            now, kind = "invite")
        challengeUntil = now + 60_000
        Fx.haptic("warning")
        Fx.say("${a.name.ifEmpty { "A rider" }} challenges you.")
    }
    /** A challenge arrived from a friend over the friend network. */
    @Synchronized
    fun challengeFromFriend(c: ChallengeNotice) {
        // Unlike the group route, this shows the invite without haptic or speech.
        incomingChallenge = c; challengeUntil = Clock.now() + 60_000
        Bus.changed()
    }
    /** A friend beat your challenge: show it with their winning time. */
    @Synchronized
    fun challengeBeatenByFriend(c: ChallengeNotice) {
        // The result shows for 30 s.
        challengeResult = c; resultUntil = Clock.now() + 30_000
        Bus.changed()
    }
    /** Accept a challenge and make it the active one. */
    @Synchronized
    fun acceptChallenge(c: ChallengeNotice) {
        // The copy marks it active; saving makes it survive a restart, and the invite is cleared.
        challengeActive = c.copy(kind = "active"); saveChallenge()
        incomingChallenge = null; Bus.changed()
    }
    /** Cancel and forget the active challenge. */
    @Synchronized
    fun cancelChallenge() { challengeActive = null; saveChallenge(); Bus.changed() }
    /** A new lap while being challenged: beat the time, and announce it
     *  to the friend over the route the challenge arrived on. */
    @Synchronized
    fun challengeLapDone(lap: Double, counts: Boolean) {
        val c = challengeActive ?: return
        // A lap that counts and matches or beats the time wins; equal counts as beaten.
        if (counts && lap <= c.seconds) {
            challengeActive = null; saveChallenge()
            val a = Achievement("chalwin-${c.fromId}",
                "Beat ${if (c.name.isEmpty()) "the" else "${c.name}'s"} ${fmtLap(c.seconds)}",
                "You did ${fmtLap(lap)}", "flag.checkered.2.crossed", 0) { _, _ -> true }
            RiderStats.announce(a)
            // An id starting "c:" marks a challenge from the friend network; the prefix is removed
            // before the win is sent back there.
            if (c.fromId.startsWith("c:")) {
                // a challenge from the friend network
                net.sendChallengeWin(c.fromId.substring(2), lap, c.seconds)
            } else if (Cfg.groupOn) {
                // The note carries "lap|challenge time", which handleChallengeWin reads in that
                // order.
                val msg = NearbyAlert(name, null, null, false, "$lap|${c.seconds}",
                    myId, kind = "ping", toId = "#chalwin")
                msg.pinId = c.fromId
                transmit(msg)
            }
        }
    }
    private fun handleChallengeWin(a: NearbyAlert) {
        val senderId = a.senderId ?: return
        if (a.pinId != myId) return
        val parts = a.note.split("|")
        // Both numbers are required.
        if (parts.size < 2) return
        val theirs = parts[0].toDoubleOrNull() ?: return
        val ours = parts[1].toDoubleOrNull() ?: return
        val now = Clock.now()
        // The stored seconds are this rider's challenge time; the sender's winning lap is passed
        // last.
        challengeResult = ChallengeNotice(senderId, a.name, ours, "", now, "beaten", theirs)
        resultUntil = now + 30_000
        Fx.haptic("success")
        Fx.say("${a.name.ifEmpty { "A rider" }} beat your challenge.")
    }

    // ===== Convoy and regroup =====

    @Volatile var convoyNotice: ConvoyNotice? = null
    /**
     * convoyFlagged is true while a convoy gap problem is seen, even when snoozed; convoySpokeAt
     * throttles speech to once a minute.
     */
    private var convoyFlagged = false
    private var convoySpokeAt = 0L
    /**
     * While this is in the future, gap problems are tracked but not shown.
     */
    private var convoySnoozeUntil = 0L

    private fun clearConvoyState() {
        convoyNotice = null; convoyFlagged = false
        regroup = null; regroupBanner = false
        // Clears both the convoy warning and any regroup point with its arrival counts.
        regroupHere = 0; regroupTotal = 0; regroupAllHere = false
    }

    /** Turn convoy mode on or off for this rider. */
    @Synchronized
    fun setConvoyOn(on: Boolean) {
        // Turning convoy off also drops any warning or regroup point shown.
        Cfg.convoyOn = on; if (!on) clearConvoyState(); Bus.changed()
    }

    /** Snooze the convoy warning for ninety seconds. */
    @Synchronized
    fun snoozeConvoy() {
        // The notice goes at once; a new one can appear after 90 s if the gap remains.
        convoySnoozeUntil = Clock.now() + 90_000; convoyNotice = null; Bus.changed()
    }

    /** Convoy order: everyone seen fresh, front to back. If another rider
     *  is the leader, order runs by distance from the leader; otherwise
     *  by distance from us. */
    fun getConvoyOrder(): List<ConvoyEntry> {
        val now = Clock.now()
        // Only riders heard from in the last 10 s are listed.
        val r = riders.filter { now - it.updatedMs < 10_000 }
        val la = myLat; val lo = myLon
        var rl = la; var ro = lo  // reference point: the leader if known
        // When this rider is not lead, the first rider reporting "lead" becomes the reference;
        // otherwise distances are measured from this rider.
        if (Cfg.convoyRole != "lead") {
            r.firstOrNull { it.convoy == "lead" }?.let { rl = it.lat; ro = it.lon }
        }
        // Null when there is no reference point, such as no fix and no leader.
        fun away(lat: Double, lon: Double): Double? {
            val refLat = rl ?: return null; val refLon = ro ?: return null
            return metresBetween(refLat, refLon, lat, lon)
        }
        val out = ArrayList<ConvoyEntry>()
        if (la != null && lo != null)
            // This rider is listed only with a position; a "mid" role is shown as no role.
            out.add(ConvoyEntry("me", "You", Cfg.riderColor,
                if (Cfg.convoyRole == "mid") null else Cfg.convoyRole,
                myKmh, away(la, lo), true))
        for (x in r) out.add(ConvoyEntry(x.id, x.name.ifEmpty { "Rider" }, x.color,
            if (x.convoy == "mid") null else x.convoy,
            x.kmh, away(x.lat, x.lon), false))
        // Riders with no distance sort last; sortedBy is stable, so ties keep list order.
        return out.sortedBy { it.away ?: Double.MAX_VALUE }
    }

    private fun convoyTick() {
        val la = myLat; val lo = myLon
        // Off or no fix clears the warning and the flagged state.
        if (!Cfg.groupOn || !Cfg.convoyOn || la == null || lo == null) {
            if (convoyNotice != null) convoyNotice = null
            convoyFlagged = false; return
        }
        val now = Clock.now()
        // Only riders heard from in the last 8 s count.
        val r = riders.filter { now - it.updatedMs < 8_000 }
        // regroup arrivals count even while stopped
        regroup?.let { n ->
            val group = r.filter { it.convoy != null }
            // Arrival means within 60 m of the point, counting this rider plus each fresh rider
            // who reports a convoy role.
            val here = (if (metresBetween(la, lo, n.lat, n.lon) <= 60) 1 else 0) +
                group.count { metresBetween(it.lat, it.lon, n.lat, n.lon) <= 60 }
            // The total counts this rider too.
            regroupHere = here; regroupTotal = group.size + 1
            // "Everyone is here" is said once per point, and never when this rider is the only one
            // counted.
            if (regroupTotal > 1 && here == regroupTotal && !regroupAllHere) {
                regroupAllHere = true; Fx.say("Everyone is here.")
            }
        }
        if (myKmh < 8) return  // a regroup is not a convoy problem
        // The gap setting is in metres, compared with metresBetween.
        var gap = Cfg.convoyGap
        // Example: gap 200 m; once flagged the limit drops to 160 m, so the warning stays until
        // the gap is under 160.
        if (convoyFlagged) gap *= 0.8   // wide dead band so it cannot flap
        var flag: String? = null
        var detail = ""
        // A follower is measured only against the first rider reporting lead.
        if (Cfg.convoyRole != "lead") {
            r.firstOrNull { it.convoy == "lead" }?.let {
                val d = metresBetween(la, lo, it.lat, it.lon)
                if (d > gap) { flag = "You're falling behind"
                    detail = "The leader is about ${Units.dist(d)} away." }
            }
        } else {
            var worst: RiderStatus? = null; var worstDist = 0.0
            // The leader looks for the farthest convoy rider beyond the gap.
            for (x in r) if (x.convoy != null) {
                val d = metresBetween(la, lo, x.lat, x.lon)
                if (d > gap && d > worstDist) { worstDist = d; worst = x }
            }
            worst?.let { w -> flag = "Group is stretched"
                detail = "${w.name.ifEmpty { "A rider" }} is about ${Units.dist(worstDist)} back." }
        }
        val f = flag
        if (f != null) {
            convoyFlagged = true
            // Snoozed: still flagged, so clearing later works, but nothing is shown or spoken.
            if (now < convoySnoozeUntil) return  // snoozed
            // The first time is kept across ticks, so the notice shows when the problem began.
            convoyNotice = ConvoyNotice(f, detail, convoyNotice?.timeMs ?: now)
            // Speech and haptic at most once a minute.
            if (now - convoySpokeAt > 60_000) {
                convoySpokeAt = now; Fx.haptic("warning")
                Fx.say(if (Cfg.convoyRole == "lead") "Group is stretched. Ease off."
                else "You're falling behind.")
            }
        } else if (convoyFlagged) {
            // Clearing also ends any snooze, so a new problem shows at once.
            convoyFlagged = false; convoyNotice = null; convoySnoozeUntil = 0L
            if (Cfg.convoyRole == "lead") Fx.say("Group is back together.")
        }
    }

    // ----- Regroup -----

    @Volatile var regroup: RegroupPoint? = null
    /**
     * regroupBanner is shown for 15 s after a regroup point is set; regroupHere and regroupTotal
     * are the arrival counts from convoyTick.
     */
    @Volatile var regroupBanner = false
    @Volatile var regroupHere = 0
    @Volatile var regroupTotal = 0
    /**
     * Set once "Everyone is here" has been said for the current point.
     */
    private var regroupAllHere = false
    private var bannerUntil = 0L

    /** The leader stopped the group: broadcast the regroup point. */
    @Synchronized
    fun sendRegroup() {
        val la = myLat; val lo = myLon
        // Needs the group on and a position; the point is set locally even if the send fails.
        if (!Cfg.groupOn || la == null || lo == null) return
        // The point goes out as a "#regroup" ping carrying this rider's position.
        transmit(NearbyAlert(name, round6(la), round6(lo), false, senderId = myId,
            kind = "ping", toId = "#regroup"))
        val now = Clock.now()
        regroup = RegroupPoint(name.ifEmpty { "Leader" }, la, lo, now, true)
        regroupAllHere = false; regroupBanner = true; bannerUntil = now + 15_000
        Fx.haptic("success"); Bus.changed()
    }

    /** The leader says go: clear the regroup point for everyone. */
    @Synchronized
    fun sendRegroupGo() {
        if (!Cfg.groupOn) return
        transmit(NearbyAlert(name, null, null, false, senderId = myId,
            kind = "ping", toId = "#regroup", cleared = true))
        // The leader's own point is cleared whether or not the send went out.
        regroup = null; regroupBanner = false; regroupAllHere = false; Bus.changed()
    }

    private fun handleRegroup(a: NearbyAlert) {
        // Riders not in convoy mode ignore regroup messages.
        if (!Cfg.convoyOn || a.senderId == myId) return
        if (a.cleared == true) {
            // "Let's go" is said only if a point was showing.
            if (regroup != null) Fx.say("Let's go.")
            regroup = null; regroupBanner = false; regroupAllHere = false
            return
        }
        // A regroup point without a position is ignored.
        val lat = a.lat ?: return; val lon = a.lon ?: return
        val now = Clock.now()
        regroup = RegroupPoint(a.name.ifEmpty { "Leader" }, lat, lon, now, false)
        // A new point resets the arrival announcement and shows the banner for 15 s.
        regroupAllHere = false; regroupBanner = true; bannerUntil = now + 15_000
        Fx.haptic("warning")
        Fx.say("Regroup. ${a.name.ifEmpty { "The leader" }} has stopped.")
    }

    /** Live status line for the regroup point: distance + arrivals. */
    fun regroupText(): String {
        // Empty when there is no regroup point.
        val n = regroup ?: return ""
        val parts = ArrayList<String>()
        val la = myLat; val lo = myLon
        if (la != null && lo != null) {
            val d = metresBetween(la, lo, n.lat, n.lon)
            // Within 25 m it reads as arrived; otherwise distance and compass direction to the
            // point.
            parts.add(if (d < 25) "You're here." else "${Units.dist(d)} ${cardinal(bearingDegrees(la, lo, n.lat, n.lon))}.")
        }
        // The count shows only once another convoy rider is counted.
        if (regroupTotal > 1) parts.add("$regroupHere of $regroupTotal here.")
        return parts.joinToString(" ")
    }

    // ----- Ride buddies -----

    private val firstSeen = HashMap<String, Long>()
    /**
     * Riders already suggested as friends are not suggested again by this instance.
     */
    private val suggested = HashSet<String>()
    @Volatile var friendSuggestion: RiderStatus? = null
    @Volatile var friendOnline: FriendNotice? = null
    private var friendOnlineUntil = 0L
    private var suggestionUntil = 0L

    /**
     * noted is the last time friends.seen was called for each rider; groupCodes holds codes kept
     * for riders until they are added.
     */
    private val noted = HashMap<String, Long>()
    private val groupCodes = HashMap<String, String>()
    /**
     * cardDue asks for a card on the next friendTick after a new rider appears.
     */
    private var lastCardSent = 0L
    private var cardDue = false

    private fun noteRider(rider: RiderStatus, isNew: Boolean) {
        // Only a rider new to the list counts; a rider who went stale and returns counts as new
        // again.
        if (!isNew) return
        val now = Clock.now()
        firstSeen[rider.id] = now
        cardDue = true
        val friend = friends.friend(rider.id) ?: return
        // The friend's last sighting is read before seen updates it.
        val sinceSeen = now - friend.lastSeen
        friends.seen(rider.id, rider.name, rider.color, rider.bike)
        noted[rider.id] = now
        // Announced only after more than two minutes unseen, so a brief dropout does not announce
        // the friend again.
        if (Cfg.friendAlerts && sinceSeen > 120_000) {
            friendOnline = FriendNotice(friend.shown, now)
            friendOnlineUntil = now + 10_000
            Fx.haptic("success")
            Fx.say("${friend.shown} has joined.")
        }
    }

    private fun friendTick() {
        val now = Clock.now()
        for (r in riders) {
            // A friend's sighting is refreshed at most once a minute while they stay in the list.
            if (friends.isFriend(r.id) && now - (noted[r.id] ?: 0L) > 60_000) {
                noted[r.id] = now
                friends.seen(r.id, r.name, r.color, r.bike)
            }
        }
        // drop a suggestion for a rider who has gone
        val s = friendSuggestion
        // A suggestion goes when its rider leaves the list.
        if (s != null && riders.none { it.id == s.id }) friendSuggestion = null
        if (friendSuggestion == null && Cfg.groupOn) {
            for (r in riders) {
                // Only named riders who are not friends, not ignored and not already suggested.
                if (r.name.isEmpty() || r.id in suggested || friends.isFriend(r.id)
                    || friends.isIgnored(r.id)) continue
                // The rider must have been in the list for 20 s; a rider with no first-seen time
                // counts as just seen.
                if (now - (firstSeen[r.id] ?: now) >= 20_000) {
                    suggested.add(r.id)
                    friendSuggestion = r
                    // The suggestion shows for 25 s; only one is made per tick.
                    suggestionUntil = now + 25_000
                    break
                }
            }
        }
        // A card goes out when a new rider appeared or five minutes have passed, and only with
        // riders present.
        if (Cfg.groupOn && Cfg.shareCard && !Cfg.spectator && riders.isNotEmpty()
            && (cardDue || now - lastCardSent > 300_000)) {
            // Both reset before sending, so a card that cannot go out now is not retried until the
            // next trigger.
            cardDue = false; lastCardSent = now
            sendCard()
        }
    }

    private fun sendCard() {
        if (!canReach) return
        val card = cardProvider?.invoke() ?: return
        // The card's numbers travel as a "|"-joined note.
        transmit(NearbyAlert(name, null, null, false, card.toList().joinToString("|"), myId,
            kind = "ping", toId = "#card"))
    }

    private fun handleCard(a: NearbyAlert) {
        val senderId = a.senderId ?: return
        if (senderId == myId) return
        val nums = a.note.split("|").mapNotNull { it.toIntOrNull() }
        // At least five numbers are needed; the sixth and seventh are optional.
        if (nums.size < 5) return
        val card = RiderCard(nums[0], nums[1], nums[2], nums[3], nums[4],
            nums.getOrNull(5), nums.getOrNull(6))
        // The newest card per sender replaces the old one, and the friend store gets it too.
        cards = cards + (senderId to card)
        friends.setCard(senderId, card)
    }

    @Synchronized
    fun sendFriendCode(riderId: String) {
        // Needs the group on and connected.
        if (!Cfg.groupOn || !canReach) return
        // The friend code rides in note and the addressee in pinId.
        val msg = NearbyAlert(name, null, null, false, net.identity.code, myId,
            kind = "ping", toId = "#fcode")
        msg.pinId = riderId
        transmit(msg)
    }

    private fun handleFriendCode(a: NearbyAlert) {
        val senderId = a.senderId ?: return
        // Only codes addressed to this rider from another rider reach the friend network.
        if (a.pinId == myId && senderId != myId) net.groupCode(senderId, a.note)
    }

    @Synchronized
    fun groupFriendAdded(riderId: String) {
        // Our code is sent first; a code kept earlier from that rider is then stored and a request
        // made.
        sendFriendCode(riderId)
        // With no kept code the method stops after sending ours.
        val code = groupCodes.remove(riderId) ?: return
        friends.setCode(riderId, code)
        net.sendRequest(code)
    }

    fun keepGroupCode(riderId: String, code: String) {
        // A later code for the same rider replaces the earlier one.
        groupCodes[riderId] = code
    }

    /** Called when a rider replies that they are on the way. */
    var onHelp: ((String, Double?) -> Unit)? = null

}
