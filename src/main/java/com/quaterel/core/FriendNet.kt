/*
 * Keeps friends, friend requests, presence and chat in step over an MQTT relay. Every outbound
 * payload is sealed with FriendCrypto before publishing, and every inbound payload is opened with
 * the matching key. Relay callbacks are posted through Core.post, then routed by topic in receive
 * to the request, direct-message, group-chat or presence handlers. Nearly all reads and writes of
 * shared state (pending requests, live presence, notices, typing, handled ids) run inside locked,
 * which synchronizes on the rider group, and Bus.changed nudges readers after changes. attach must
 * run before start will connect, and the subscriptions are rebuilt whenever the friend or chat
 * stores report a change.
 */
package com.quaterel.core

import java.util.UUID

// Online friends and chat over an MQTT broker, with every payload sealed by FriendCrypto.
class FriendNet(private val store: KeyValueStore, val friends: FriendStore, val chats: ChatStore, val identity: FriendIdentity, private val group: RiderGroup, opener: SocketOpener = TlsOpener) : MqttClient.Listener {
    private val myNid: String
        get() = Cfg.nearbyId
    private val myName: String
        get() = Cfg.displayName

    /**
     * True only when the user setting is on and moderation has not switched friends off. Setting
     * it saves the flag and calls start or stop, but start still does nothing until attach has set
     * started.
     */
    public var enabled: Boolean
        get() = Cfg.friendsOn && !Moderation.friendsOff
        set(value) {
            Cfg.friendsOn = value
            if (value) start() else stop()
        }
    /**
     * The setter forces a presence publish, so a switch to "offline" reaches friends without
     * waiting for the 60-second throttle in publishPresence.
     */
    public var showOnline: Boolean
        get() = Cfg.showOnline
        set(value) { Cfg.showOnline = value; publishPresence(force = true) }
    public var sendTypingOn: Boolean
        get() = Cfg.chatTyping
        set(value) { Cfg.chatTyping = value }
    public var readReceiptsOn: Boolean
        get() = Cfg.chatReceipts
        set(value) { Cfg.chatReceipts = value }

    /**
     * Set once by attach and never cleared here. start refuses to connect while this is false.
     */
    var started: Boolean = false
        private set
    /**
     * Mirrors the latest onState callback. stop resets it to false without waiting for the client
     * to report.
     */
    var connected: Boolean = false
        private set
    var status: String = "Off"
        private set
    /**
     * Latest presence per friend id. The whole map is replaced on each update rather than changed
     * in place, and stop and renewIdentity empty it.
     */
    var live: Map<String, FriendLive> = mapOf()
        private set
    /**
     * Pending requests from other riders, saved under friendReqInV1. Like outgoing, it is always
     * replaced with a new list rather than changed in place.
     */
    @Volatile var incoming: List<FriendRequest> = listOf()
    /**
     * Requests we have sent and not yet seen accepted. Housekeeping cancels any entry older than
     * 14 days.
     */
    @Volatile var outgoing: List<OutRequest> = listOf()
    @Volatile var messageNotice: FriendTextNotice? = null
    @Volatile var requestBanner: FriendRequest? = null
    @Volatile var sentNote: String = ""
    @Volatile var inviteNotice: InviteNotice? = null
    /**
     * Thread id, then display name, then the local Clock.now() time when that name was last seen
     * typing. expireTyping drops entries after 6 seconds.
     */
    @Volatile var typing: Map<String, Map<String, Long>> = mapOf()
    var onJoinGroup: (() -> Unit)? = null

    // Local state providers, set by the app.
    var riding: () -> Boolean = { false }
    /**
     * May return null. publishPresence sends null for it whenever the state is "offline".
     */
    var crashOn: () -> Boolean? = { null }
    var myHandle: () -> String? = { null }

    /**
     * Clock.now() time of the last housekeeping run, used by tick to space runs at least 15
     * seconds apart.
     */
    private var lastHousekeeping = 0L
    /**
     * Together with lastPresenceState, this throttles publishPresence. Setting the state to ""
     * forces the next publish, because "" never equals a real state.
     */
    private var lastPresenceAt = 0L
    private var lastPresenceState = ""
    /**
     * Per-thread time in milliseconds of the last typing signal sent, which limits signals to one
     * per 3 seconds.
     */
    private val lastTypingSent = HashMap<String, Long>()
    /**
     * Per-thread timestamp, in seconds, of the newest message a read receipt was sent for.
     */
    private val lastSeenSent = HashMap<String, Double>()
    /**
     * The host the client was last started with. housekeeping compares it with host and restarts
     * when the setting changes.
     */
    private var hostInUse = ""
    private val groupCodes = HashMap<String, String>()
    /**
     * The ids of at most the 120 most recently handled messages, persisted under friendSeenMsgs.
     * Retained messages are delivered again on each subscribe, so this list stops them being acted
     * on twice.
     */
    private var handledIds: MutableList<String>
    /**
     * The client id is fixed at construction from the nearby id. A later change to Cfg.nearbyId
     * does not reach it.
     */
    private val mqtt = MqttClient("quaterel-f" + Cfg.nearbyId, opener)

    /**
     * Restores pending requests and handled ids from the store, then hooks both stores so any
     * change rebuilds the subscriptions. A stored request without a code is dropped, and missing
     * name, nid or time default to "", "" and 0.
     */
    init {
        mqtt.listener = this
        incoming = readRequests("friendReqInV1") { m ->
            val code = m.str("code") ?: return@readRequests null
            FriendRequest(code, m.str("name") ?: "", m.str("nid") ?: "", m.lng("t") ?: 0L)
        }
        outgoing = readRequests("friendReqOutV1") { m ->
            val code = m.str("code") ?: return@readRequests null
            OutRequest(code, m.lng("t") ?: 0L)
        }
        // A missing or unparseable value gives an empty list, and any entry that is not a string
        // is discarded.
        handledIds = ((Json.parseOrNull(store.getString("friendSeenMsgs") ?: "[]") as? List<*>) ?: listOf<Any?>()).filterIsInstance<String>().toMutableList()
        friends.onChange = { refreshFilters() }
        chats.onChange = { refreshFilters() }
    }

    companion object {
        /**
         * Every rider holding the same group code derives the same ride-chat secret, because the
         * key is only a fixed prefix plus the cleaned code.
         */
        fun rideSecret(code: String) = "ride" + FriendCrypto.clean(code)
        /**
         * Accepts either a bare code or longer text holding "code=". Everything after the first
         * "code=" is cleaned, so "join code=ab-12" yields FriendCrypto.clean("ab-12").
         */
        fun codeFrom(text: String): String {
            val i = text.indexOf("code=")
            val t = if (i >= 0) text.substring(i + 5) else text
            return FriendCrypto.clean(t)
        }
    }

    // Runs the block while holding the rider group's lock.
    private inline fun <T> locked(block: () -> T): T = synchronized(group) { block() }

    // Starts the relay connection once.
    public fun attach() { locked { if (started) return; started = true; start() } }
    // Reconnects if needed and refreshes presence.
    public fun becameActive() { locked { if (!started || !enabled) return; if (!connected) start(); publishPresence(false) } }

    /**
     * Uses the trimmed relay setting, falling back to a built-in default host when the setting is
     * blank.
     */
    private val host: String
        get() { val h = Cfg.relayHost.trim(); return if (h.isEmpty()) "broker.hivemq.com" else h }

    /**
     * An absent key is read as an empty array. Entries that are not maps, or for which make
     * returns null, are skipped.
     */
    private inline fun <T> readRequests(key: String, make: (Map<String, Any?>) -> T?): List<T> {
        val raw = Json.parseOrNull(store.getString(key) ?: "[]") as? List<*> ?: return listOf()
        return raw.mapNotNull { (it as? Map<String, Any?>)?.let(make) }
    }
    /**
     * Writes both lists on every call. The field names here must match the ones init reads back,
     * or the lists stop restoring.
     */
    private fun saveRequests() {
        store.putString("friendReqInV1", Json.write(incoming.map { jsonOf("code" to it.code, "name" to it.name, "nid" to it.nid, "t" to it.timeMs) }))
        store.putString("friendReqOutV1", Json.write(outgoing.map { jsonOf("code" to it.code, "t" to it.timeMs) }))
        Bus.changed()
    }

    /**
     * Records the host used so housekeeping can detect a change. Hands MqttClient the current
     * filters, our presence topic and a sealed offline presence.
     */
    private fun start() {
        if (!enabled || !started) return
        hostInUse = host
        mqtt.start(hostInUse, filters(), FriendCrypto.presenceTopic(identity.secret), offlineMessage())
    }
    /**
     * While still connected, publishes the retained offline presence so friends see us leave. The
     * client itself is stopped 500 ms later, and only if enabled is still false, so switching back
     * on within that window keeps the connection.
     */
    private fun stop() {
        val msg = offlineMessage()
        if (connected && msg.isNotEmpty()) mqtt.publish(FriendCrypto.presenceTopic(identity.secret), msg, retain = true)
        Core.later(500L) { locked { if (!enabled) mqtt.stop() } }
        connected = false; status = "Off"; live = mapOf(); Bus.changed()
    }
    /**
     * Unlike stop, this publishes no offline presence and leaves live and status untouched.
     */
    public fun shutdown() { mqtt.stop(); connected = false }

    /**
     * The id is "ride:" plus the first 8 characters of a hash of the group code. It is null unless
     * the group is on and the code is non-empty.
     */
    private fun threadGroupId(): String? = if (Cfg.groupOn && Cfg.groupCode.isNotEmpty()) "ride:" + FriendCrypto.hash("ridechat", Cfg.groupCode).substring(0, 8) else null
    public fun rideThreadId(): String? = threadGroupId()
    // Every group chat we can hear from, with its secret.
    public fun groupSecrets(): List<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        // Group threads with a non-empty secret come first. The current ride thread, if any, is
        // added last.
        for (t in chats.threads) if (t.kind == "group") t.secret?.let { if (it.isNotEmpty()) list.add(t.id to it) }
        threadGroupId()?.let { list.add(it to rideSecret(Cfg.groupCode)) }
        return list
    }
    private fun filters(): List<String> {
        val f = ArrayList<String>()
        // The order is: requests to our code, DMs on our secret, each linked friend's presence
        // topic, then each group chat. Anything that changes these sets must be followed by
        // refreshFilters.
        f.add(FriendCrypto.requestFilter(identity.code)); f.add(FriendCrypto.dmFilter(identity.secret))
        for (fr in friends.friends) fr.secret?.takeIf { it.isNotEmpty() }?.let { f.add(FriendCrypto.presenceTopic(it)) }
        groupSecrets().forEach { f.add(FriendCrypto.groupFilter(it.second)) }
        return f
    }
    /**
     * Does nothing until attach has run, since start then supplies the filters itself.
     */
    public fun refreshFilters() { if (started) mqtt.setFilters(filters()) }
    /**
     * Built straight from config, with a fixed colour and no card or crash flag. An empty array
     * means sealing failed, and stop then skips publishing it.
     */
    private fun offlineMessage(): ByteArray = FriendCrypto.seal(Json.write(FriendPresence(Cfg.nearbyId, Cfg.displayName, "FF6A00", null, "offline", null, Clock.nowSeconds()).toJson()).toByteArray(Charsets.UTF_8), identity.secret) ?: ByteArray(0)

    public fun applyBanState() = locked { if (Moderation.friendsOff) stop() else start() }
    /**
     * Each banned friend loses their messages, thread and entry. remove also rotates our secret if
     * they were linked. Banned pending requests are declined, which clears their slots.
     */
    public fun dropBanned() = locked {
        val bannedFriends = friends.friends.filter { it.code != null && Moderation.isBanned(it.code!!) }
        for (doomed in bannedFriends) { chats.removeMessages(doomed.code!!); chats.delete(doomed.id); remove(doomed) }
        for (pending in incoming.filter { Moderation.isBanned(it.code) }) decline(pending)
    }

    // MARK: - MqttClient.Listener
    public override fun onState(connected: Boolean, text: String) = Core.post {
        // Only a transition from disconnected to connected logs and forces a presence publish.
        // Repeated "connected" callbacks do not republish.
        locked {
            val wasConnected = this.connected
            this.connected = connected; this.status = text
            if (connected && !wasConnected) { AppLog.log("friends", "Connected to the friend relay."); publishPresence(true) }
        }
        Bus.changed()
    }
    /**
     * Posted, then handled under the lock, so inbound handling never overlaps calls from the UI.
     */
    public override fun onMessage(topic: String, payload: ByteArray) = Core.post { locked { receive(topic, payload) } }

    // Expires notices and typing, and runs housekeeping every 15 seconds.
    public fun tick() = locked {
        // Notices and typing expire on every tick. Housekeeping waits until more than 15 seconds
        // have passed: 20 seconds after the last run it runs, at exactly 15 seconds it does not.
        val now = Clock.now()
        expireTyping(now)
        if (messageNotice != null && now > noticeUntil) messageNotice = null
        if (sentNote.isNotEmpty() && now > noteUntil) sentNote = ""
        if (!enabled || !started || now - lastHousekeeping <= 15000L) return@locked
        lastHousekeeping = now
        housekeeping()
    }
    private fun housekeeping() {
        // Reconnects when the relay host setting has changed since the last start.
        if (host != hostInUse) start()
        // The cutoff is 14 days ago: 14 × 24 × 3600 × 1000 = 1,209,600,000 ms.
        val cutoff = Clock.now() - 14L * 24L * 3600L * 1000L
        // Cancelling also empties the retained request on the relay, not just the local list.
        for (old in outgoing.filter { it.timeMs < cutoff }) cancelRequest(old.code)
        publishPresence(false)
        Bus.changed()
    }

    // MARK: - Presence (outbound)
    private fun currentState(): String = if (!showOnline) "offline" else if (riding()) "riding" else "online"
    public fun publishPresence(force: Boolean) = locked {
        // Nothing is sent while off or disconnected. onState publishes with force once the
        // connection comes up.
        if (!enabled || !connected) return@locked
        val state = currentState(); val now = Clock.now()
        // An unchanged state is resent at most once a minute. For example, "online" again 30
        // seconds later is skipped, while a change to "riding" after 10 seconds is sent.
        if (!force && state == lastPresenceState && now - lastPresenceAt < 60000L) return@locked
        lastPresenceState = state; lastPresenceAt = now
        // The rider card is shared only when sharing is on and the state is not "offline".
        val card = if (state != "offline" && Cfg.shareCard) group.cardProvider?.invoke()?.toList() else null
        // The time is sent in seconds as a Double (now / 1000.0), and the crash flag is left out
        // when offline.
        val p = FriendPresence(myNid, myName, Cfg.riderColor, Cfg.riderBike.takeIf { it.isNotEmpty() }, state, card, now / 1000.0, if (state == "offline") null else crashOn(), myHandle())
        // Retained, so a friend who subscribes later still receives our latest state. A failed
        // seal sends nothing, yet the throttle fields are already updated.
        FriendCrypto.seal(Json.write(p.toJson()).toByteArray(Charsets.UTF_8), identity.secret)?.let { mqtt.publish(FriendCrypto.presenceTopic(identity.secret), it, retain = true) }
    }

    public fun liveState(f: Friend): FriendLive? = live[f.id]

    // MARK: - Inbound
    private fun receive(topic: String, data: ByteArray) {
        // An empty payload clears a retained message on the relay and carries nothing to handle.
        if (data.isEmpty()) return
        // Group chat is recognised by its literal topic prefix before the request and DM prefixes
        // are checked.
        if (topic.startsWith("quaterel/fg/")) { handleGroupChat(topic, data); return }
        if (topic.startsWith(FriendCrypto.requestPrefix(identity.code))) { handleRequestSlot(data); return }
        if (topic.startsWith(FriendCrypto.dmPrefix(identity.secret))) { handleDM(data); return }
        // Any other topic must equal a linked friend's presence topic. Topics that match none are
        // dropped.
        val f = friends.friends.firstOrNull { it.secret?.isNotEmpty() == true && FriendCrypto.presenceTopic(it.secret!!) == topic } ?: return
        handlePresence(f, data)
    }

    private fun alreadyHandled(id: String): Boolean = id in handledIds
    /**
     * Trims the oldest ids beyond 120 and rewrites the whole list to the store on every call.
     */
    private fun markHandled(id: String) { handledIds.add(id); while (handledIds.size > 120) handledIds.removeAt(0); store.putString("friendSeenMsgs", Json.write(handledIds)) }

    /**
     * Returns null if opening, JSON parsing or FriendMsg.fromJson fails. The key is our code for
     * request slots and our secret for DMs.
     */
    private fun decode(data: ByteArray, key: String): FriendMsg? { val pt = FriendCrypto.open(data, key) ?: return null; val obj = Json.parseOrNull(String(pt, Charsets.UTF_8)) as? Map<String, Any?> ?: return null; return FriendMsg.fromJson(obj) }

    private fun handleRequestSlot(data: ByteArray) {
        // Requests are sealed with our code, so anyone who knows that code can write to this slot.
        val msg = decode(data, identity.code) ?: return
        if (alreadyHandled(msg.id)) return
        val sender = FriendCrypto.clean(msg.from); val myself = FriendCrypto.clean(identity.code)
        // The sender must be exactly 10 characters after cleaning, and must not be us.
        if (sender.length != 10 || sender == myself) return
        val name = msg.name?.takeIf { it.isNotEmpty() } ?: "A rider"
        when (msg.kind) {
            "req" -> {
                // Ignored or blocked senders are marked handled without any notice, so their
                // retained request never surfaces.
                if (friends.isIgnored("c:$sender") || friends.isBlocked(sender)) { markHandled(msg.id); return }
                val already = friends.byCode(sender)
                if (already != null) {
                    // Already a friend without a channel: send the acceptance again.
                    if (already.secret == null) acceptRequest(sender, name, msg.nid)
                    markHandled(msg.id); return
                }
                // A repeat of a pending request returns before markHandled. It is neither
                // duplicated nor remembered.
                if (incoming.any { it.code == sender }) return
                val req = FriendRequest(sender, name, msg.nid ?: "", Clock.now())
                // The request is appended, saved and shown in the banner. It stays pending until
                // accept or decline.
                incoming = incoming + req; saveRequests(); requestBanner = req
                Fx.haptic("warning"); Fx.say("$name wants to be your friend.")
            }
            "acc" -> {
                val secret = msg.text ?: ""
                // An acceptance counts only when we have an outgoing request to that code and it
                // carries their secret in its text. Otherwise it returns unmarked.
                if (outgoing.none { it.code == sender }) return
                if (secret.isEmpty()) return
                outgoing = outgoing.filter { it.code != sender }; saveRequests()
                // Links the friend with their secret, then sends our own secret in a "hello" on
                // their DM channel so both sides can read each other. After that the slot is
                // emptied.
                friends.addRemote(sender, msg.name ?: "", msg.nid, secret)
                sendHandshake(sender, "hello", identity.secret)
                clearSlot(sender)
                note("$name is now your friend."); Fx.haptic("success"); publishPresence(true)
            }
            else -> {}
        }
        // Reached by handled requests and by accepted acceptances. Other kinds are marked handled
        // too, so they are not looked at again.
        markHandled(msg.id)
    }

    private fun handleDM(data: ByteArray) {
        val msg = decode(data, identity.secret) ?: return
        val sender = FriendCrypto.clean(msg.from)
        // Typing signals and read receipts skip de-duplication and the age checks, and come only
        // from known friends.
        if (msg.kind == "typ" || msg.kind == "seen") {
            // Typing and read receipts are not marked as handled.
            val f = friends.byCode(sender) ?: return
            // For "seen", n1 is the timestamp of the newest message they read.
            if (msg.kind == "typ") noteTyping(f.id, f.shown, msg.t) else msg.n1?.let { chats.markSeen(f.id, it) }
            return
        }
        if (alreadyHandled(msg.id)) return
        val f = friends.byCode(sender) ?: return
        // Age in seconds is measured against the sender's timestamp. Ride invites count within 6
        // hours, challenges and messages within 48 hours, and "hello" or "rekey" store the new
        // secret (a "hello" also forces a presence publish).
        val age = Clock.nowSeconds() - msg.t
        when (msg.kind) {
            "hello", "rekey" -> { val nsecret = msg.text; if (!nsecret.isNullOrEmpty()) { friends.setSecret(sender, nsecret); if (msg.kind == "hello") publishPresence(true) } }
            "inv" -> { val code = msg.text; if (age < 6 * 3600 && !code.isNullOrEmpty()) { inviteNotice = InviteNotice(f.shown, code, Clock.now()); Fx.haptic("warning"); Fx.say("${f.shown} invites you to ride.") } }
            "chal" -> { val seconds = msg.n1; if (age < 48 * 3600 && seconds != null && seconds > 0) { group.challengeFromFriend(ChallengeNotice("c:$sender", f.shown, seconds, msg.text ?: "", Clock.now(), "invite")); Fx.haptic("warning"); Fx.say("${f.shown} challenges you.") } }
            "chalwin" -> { val theirs = msg.n1; val mine = msg.n2; if (age < 48 * 3600 && theirs != null && mine != null) { group.challengeBeatenByFriend(ChallengeNotice("c:$sender", f.shown, mine, "", Clock.now(), "beaten", theirs)); Fx.haptic("success"); Fx.say("${f.shown} beat your challenge.") } }
            "msg" -> { if (age < 48 * 3600) { setMessageNotice(f.shown, msg.text ?: ""); Fx.haptic("success"); Fx.say("Message from ${f.shown}.") } }
            "chat" -> handleChatDM(msg, f)
            "ginv" -> handleGroupInvite(msg, f)
            else -> {}
        }
        // Marked handled even when an age window rejected the message or its kind was unknown, so
        // a late copy is never acted on.
        markHandled(msg.id)
    }

    /**
     * The notice lasts 9 seconds, and tick clears it after that.
     */
    private fun setMessageNotice(from: String, text: String) { messageNotice = FriendTextNotice(from, text, Clock.now()); noticeUntil = Clock.now() + 9000L; Bus.changed() }

    private fun handlePresence(f: Friend, data: ByteArray) {
        val secret = f.secret ?: return
        val pt = FriendCrypto.open(data, secret) ?: return
        val obj = Json.parseOrNull(String(pt, Charsets.UTF_8)) as? Map<String, Any?> ?: return
        val p = FriendPresence.fromJson(obj) ?: return
        val now = Clock.now()
        // The sender's timestamp in seconds becomes milliseconds. For example, 1700.5 gives
        // 1,700,500.
        val stamped = (p.t * 1000).toLong()
        val wasOnline = live[f.id]?.isOnline ?: false
        // For "offline", the local receive time is stored as last seen. Otherwise the sender's
        // timestamp is used.
        val nowLive = FriendLive(p.state, if (p.state == "offline") now else stamped, p.crash)
        live = live + (f.id to nowLive)
        // minOf keeps a sender clock that runs ahead from recording a last-seen time in the
        // future.
        if (p.state != "offline") { friends.touch(f.id, p.nid, p.name, p.color, p.bike, minOf(stamped, now)); friends.setHandle(f.id, p.h) }
        // Keep the card they share.
        val theirCard = RiderCard.fromList(p.card)
        if (theirCard != null) friends.setCard(f.id, theirCard)
        // Announce a friend coming online, unless they are already among our group's riders.
        if (!wasOnline && nowLive.isOnline && now - stamped < 100_000L && Cfg.friendAlerts) {
            val onMyRide = group.riders.any { it.id == p.nid }
            if (!onMyRide) group.showFriendOnline(f.shown)
        }
        Bus.changed()
    }

    // MARK: - Outbound requests and actions
    public fun sendRequest(typed: String): String? = locked { val code = codeFrom(typed); if (code.length != 10) return@locked "A friend code has 10 letters and numbers."; if (code == FriendCrypto.clean(identity.code)) return@locked "That is your own code."; if (friends.byCode(code)?.linked == true) return@locked "You are already friends."
        if (Moderation.friendsOff) return@locked if (Moderation.selfBanned) "Your access to Friends and chat has been removed." else "Friends and chat are switched off for now."
        if (!enabled) return@locked "Turn on Friends online first."
        if (Moderation.isBanned(code)) return@locked "That rider has been removed from QuateRel."
        if (friends.isBlocked(code)) return@locked "You blocked that rider. Unblock them first in Friends > Blocked riders."
        // Sealed with the target's code and retained on a topic keyed by their code and ours, so
        // each sender keeps their own slot until it is cleared.
        val msg = FriendMsg(UUID.randomUUID().toString(), "req", identity.code, name = myName, nid = myNid, t = Clock.nowSeconds())
        val blob = FriendCrypto.seal(Json.write(msg.toJson()).toByteArray(Charsets.UTF_8), code) ?: return@locked "Could not send that."
        mqtt.publish(FriendCrypto.requestTopic(code, identity.code), blob, retain = true)
        // Sending again republishes the request but does not add a second outgoing entry.
        if (outgoing.none { it.code == code }) { outgoing = outgoing + OutRequest(code, Clock.now()); saveRequests() }
        null
    }
    /**
     * Publishing an empty retained payload removes our pending request from the relay.
     */
    public fun cancelRequest(code: String) = locked { outgoing = outgoing.filter { it.code != code }; saveRequests(); mqtt.publish(FriendCrypto.requestTopic(code, identity.code), ByteArray(0), retain = true) }
    public fun accept(r: FriendRequest) = locked { incoming = incoming.filter { it.code != r.code }; if (requestBanner?.code == r.code) requestBanner = null; saveRequests(); acceptRequest(r.code, r.name, r.nid); clearSlot(r.code) }
    /**
     * Blocking records "c:" plus the code as ignored, which handleRequestSlot checks to drop later
     * requests silently.
     */
    public fun decline(r: FriendRequest, block: Boolean = false) = locked { incoming = incoming.filter { it.code != r.code }; if (requestBanner?.code == r.code) requestBanner = null; saveRequests(); clearSlot(r.code); if (block) friends.ignore("c:${r.code}") }
    private fun acceptRequest(code: String, name: String, nid: String?) {
        // The friend is added without a secret, which arrives later in their "hello". The
        // placeholder "A rider" is not kept as a name.
        friends.addRemote(code, if (name == "A rider") "" else name, nid, null)
        // The acceptance carries our secret, is sealed with their code, and is sent on the request
        // topic keyed by their code and ours.
        val msg = FriendMsg(UUID.randomUUID().toString(), "acc", identity.code, name = myName, nid = myNid, text = identity.secret, t = Clock.nowSeconds())
        val blob = FriendCrypto.seal(Json.write(msg.toJson()).toByteArray(Charsets.UTF_8), code) ?: return
        mqtt.publish(FriendCrypto.requestTopic(code, identity.code), blob, retain = true)
    }
    /**
     * Empties the retained slot their request arrived on (our code, then theirs), so it is not
     * delivered again.
     */
    private fun clearSlot(code: String) { mqtt.publish(FriendCrypto.requestTopic(identity.code, code), ByteArray(0), retain = true) }
    private fun sendHandshake(code: String, kind: String, text: String?) { val f = friends.byCode(code) ?: return; send(f, kind, text, handshake = true) }
    /**
     * Returns false when the friend has no secret or friends are off. The slot is the given one,
     * or else "k" for handshakes and "m" for everything else.
     */
    private fun send(f: Friend, kind: String, text: String? = null, n1: Double? = null, n2: Double? = null, handshake: Boolean = false, slot: String? = null): Boolean {
        val secret = f.secret ?: return false
        if (!enabled || secret.isEmpty()) return false
        val msg = FriendMsg(UUID.randomUUID().toString(), kind, identity.code, name = myName, nid = myNid, text = text, n1 = n1, n2 = n2, t = Clock.nowSeconds())
        val blob = FriendCrypto.seal(Json.write(msg.toJson()).toByteArray(Charsets.UTF_8), secret) ?: return false
        // Retained per topic, so each slot keeps only the newest message for a friend who is
        // offline.
        mqtt.publish(FriendCrypto.dmTopic(secret, identity.code, slot ?: (if (handshake) "k" else "m")), blob, retain = true)
        return true
    }

    private var noteUntil = 0L
    private var noticeUntil = 0L
    /**
     * A status note shown for 4 seconds, which tick then clears.
     */
    private fun note(text: String) { sentNote = text; noteUntil = Clock.now() + 4000; Bus.changed() }
    /**
     * Text is trimmed and cut to 120 characters. Empty text sends nothing and shows no note.
     */
    public fun sendMessage(f: Friend, text: String) = locked { val trimmed = text.trim().take(120); if (trimmed.isEmpty()) return@locked; note(if (send(f, "msg", trimmed)) "Sent to ${f.shown}." else "${f.shown} isn't connected yet.") }
    public fun sendChallenge(f: Friend, seconds: Double, track: String): Boolean = locked { send(f, "chal", text = track, n1 = seconds) }
    // Tell a challenger you beat them, with both times.
    public fun sendChallengeWin(code: String, achieved: Double, target: Double) = locked { val f = friends.byCode(code) ?: return@locked; send(f, "chalwin", n1 = achieved, n2 = target) }
    public fun invite(f: Friend) = locked { if (!Cfg.groupOn || Cfg.groupCode.isEmpty()) { note("Turn on your rider group first."); return@locked }; note(if (send(f, "inv", text = Cfg.groupCode)) "Invite sent to ${f.shown}." else "${f.shown} isn't connected yet.") }
    public fun join(n: InviteNotice): Unit? = locked { Cfg.groupCode = n.code; Cfg.groupOn = true; inviteNotice = null; group.applyTransports(); onJoinGroup?.invoke() }
    /**
     * Our secret is rotated only if the removed friend was linked, because only then could they
     * read our channel.
     */
    public fun remove(f: Friend) = locked { val hadSecret = f.secret != null; friends.remove(f.id); live = live - f.id; if (hadSecret) rotateSecret() }

    // If you drop a friend, hand the remaining ones a fresh channel secret.
    private fun rotateSecret() {
        if (!enabled) return
        // Clears the retained presence on the old topic before the secret changes.
        mqtt.publish(FriendCrypto.presenceTopic(identity.secret), ByteArray(0), retain = true)
        val fresh = identity.newSecret()
        // Each linked friend gets the fresh value in a "rekey" handshake. The reset state and the
        // restart 1.5 seconds later resubscribe and publish presence on the new topics.
        for (f in friends.friends) if (f.secret != null) send(f, "rekey", fresh, handshake = true)
        lastPresenceState = ""
        Core.later(1500L) { locked { start() } }
    }
    /**
     * Clears retained presence, renews the identity, and drops every request and every friend that
     * has a code. It then restarts after 1 second with forced presence.
     */
    public fun renewIdentity() = locked { mqtt.publish(FriendCrypto.presenceTopic(identity.secret), ByteArray(0), retain = true); identity.renew(); outgoing = listOf(); incoming = listOf(); saveRequests(); for (f in friends.friends.filter { it.code != null }) friends.remove(f.id); live = mapOf(); lastPresenceState = ""; Core.later(1000L) { locked { start() } } }
    public fun groupCode(riderId: String, code: String) = locked {
        // Ignores codes that are not 10 characters after cleaning, or that are our own.
        val cleanCode = FriendCrypto.clean(code); if (cleanCode.length != 10 || cleanCode == FriendCrypto.clean(identity.code)) return@locked
        val f = friends.friend(riderId)
        // A known friend gets the code filled in and, if not linked, a request. An unknown rider's
        // code is handed to the group.
        if (f != null) { if (f.code == null) friends.setCode(riderId, cleanCode); if (f.secret == null) sendRequest(cleanCode) } else group.keepGroupCode(riderId, cleanCode)
    }

    // MARK: - Chat
    public fun ensureThread(id: String) {
        if (chats.thread(id) != null) return
        when {
            // A ride thread is created only for the current ride group. Any other id is treated as
            // a friend id for a DM thread.
            id.startsWith("ride:") -> if (id == threadGroupId()) chats.ensure(id, "ride", "Ride group chat", rideSecret(Cfg.groupCode))
            else -> friends.friend(id)?.let { chats.ensure(it.id, "dm", it.shown, null) }
        }
    }
    public fun chatBlocker(t: ChatThread): String? {
        // Checks run in order: moderation, enabled, an unlinked DM partner, then a ride thread
        // that no longer matches the current group.
        if (Moderation.friendsOff) return if (Moderation.selfBanned) "Your access to Friends and chat has been removed." else "Friends and chat are switched off for now."
        if (!enabled) return "Friends online is off. Turn it on in Settings > Friends."
        if (t.kind == "dm") { val f = friends.friend(t.id); if (f == null || !f.linked) return "You're not connected with them yet." }
        if (t.kind == "ride" && t.id != threadGroupId()) return "Join this rider group again to chat here."
        return null
    }
    private fun chatSecret(t: ChatThread): String? {
        // A ride thread has a secret only while it matches the current group. Other threads use
        // their stored secret.
        if (t.kind == "ride") return if (t.id == threadGroupId()) rideSecret(Cfg.groupCode) else null
        return t.secret
    }
    private var chatSlot: Int
        get() = store.getInt("chatSlot", 0)
        set(v) = store.putInt("chatSlot", v)
    /**
     * The persisted counter wraps at 1000. For example, with 7 stored the counter becomes 8, and 8
     * % 8 gives slot 0. Spreading messages across slots keeps up to that many recent retained
     * messages per sender.
     */
    private fun nextSlot(count: Int): Int { val n = (chatSlot + 1) % 1000; chatSlot = n; return n % count }

    public fun sendChat(threadId: String, raw: String): String? = locked {
        // Text is trimmed and cut to 500 characters. Empty text returns null, which sends nothing
        // and reports no error.
        val text = raw.trim().take(500); if (text.isEmpty()) return@locked null
        ensureThread(threadId)
        val t = chats.thread(threadId) ?: return@locked "That chat isn't available."
        chatBlocker(t)?.let { return@locked it }
        val id = UUID.randomUUID().toString(); val now = Clock.nowSeconds()
        if (t.kind == "dm") {
            val f = friends.friend(threadId); val secret = f?.secret
            if (f == null || secret.isNullOrEmpty()) return@locked "You're not connected with them yet."
            val msg = FriendMsg(id, "chat", identity.code, myName, myNid, text = text, t = now)
            val blob = FriendCrypto.seal(Json.write(msg.toJson()).toByteArray(Charsets.UTF_8), secret) ?: return@locked "Could not send that."
            // DMs go to retained slots "c0" to "c7".
            mqtt.publish(FriendCrypto.dmTopic(secret, identity.code, "c" + nextSlot(8)), blob, retain = true)
        } else {
            val secret = chatSecret(t) ?: return@locked "Could not send that."
            val msg = FriendMsg(id, "gchat", identity.code, myName, myNid, text = text, t = now)
            val blob = FriendCrypto.seal(Json.write(msg.toJson()).toByteArray(Charsets.UTF_8), secret) ?: return@locked "Could not send that."
            // Group messages use slots 0 to 7. Typing uses slot 9, so it never overwrites a chat
            // slot.
            mqtt.publish(FriendCrypto.groupTopic(secret, identity.code, nextSlot(8)), blob, retain = true)
        }
        // The local copy is stored only after a successful publish. Its sender is our cleaned
        // code, which chats.isMine can match.
        chats.add(ChatMessage(id, FriendCrypto.clean(identity.code), myName, text, now), threadId)
        null
    }
    public fun createGroup(name: String, members: List<Friend>): String = locked {
        // The id is "g:" plus the first 8 lowercase characters of a random UUID. The title is
        // capped at 30 characters.
        val id = "g:" + UUID.randomUUID().toString().substring(0, 8).lowercase()
        val secret = RelayCrypto.makeCode(16)
        val cleanTitle = name.trim().take(30).let { if (it.isEmpty()) "Group chat" else it }
        chats.ensure(id, "group", cleanTitle, secret, members.map { it.shown })
        for (m in members) sendGroupInvite(m, id)
        id
    }
    public fun addToGroup(threadId: String, list: List<Friend>) = locked { chats.addMembers(threadId, list.map { it.shown }); for (m in list) sendGroupInvite(m, threadId) }
    private fun sendGroupInvite(f: Friend, threadId: String) {
        val t = chats.thread(threadId) ?: return; val secret = t.secret ?: return
        // The invite text is "id|secret|title", sent on slots g0 to g3.
        send(f, "ginv", text = "${t.id}|$secret|${t.title}", slot = "g" + nextSlot(4))
    }
    private fun handleChatDM(m: FriendMsg, f: Friend) {
        // Empty or missing text is dropped before any thread is created.
        val text = m.text ?: return; if (text.isEmpty()) return
        chats.ensure(f.id, "dm", f.shown, null)
        val msg = ChatMessage(m.id, FriendCrypto.clean(m.from), f.shown, text, m.t)
        clearTyping(f.id, f.shown)
        // Only when chats.add returns true does the message raise a notice.
        if (chats.add(msg, f.id)) announceChat(f.id, f.shown, text, m.t)
    }
    private fun handleGroupInvite(m: FriendMsg, f: Friend) {
        // With limit 3, a title containing "|" stays whole in the third part.
        val parts = (m.text ?: return).split("|", limit = 3); if (parts.size != 3 || parts[0].isEmpty() || parts[1].isEmpty()) return
        // Invites 14 days old or older are ignored, as is any thread id we already have.
        if (Clock.nowSeconds() - m.t >= 14 * 24 * 3600) return
        if (chats.thread(parts[0]) != null) return
        chats.ensure(parts[0], "group", parts[2], parts[1], listOf(f.shown))
        announceChat(parts[0], f.shown, "Added you to ${parts[2]}", m.t)
    }
    private fun handleGroupChat(topic: String, data: ByteArray) {
        for ((threadId, secret) in groupSecrets()) {
            // The first secret whose prefix matches handles the topic. If opening or parsing
            // fails, the method returns without trying other secrets.
            if (!topic.startsWith(FriendCrypto.groupPrefix(secret))) continue
            val pt = FriendCrypto.open(data, secret) ?: return
            val obj = Json.parseOrNull(String(pt, Charsets.UTF_8)) as? Map<String, Any?> ?: return
            val m = FriendMsg.fromJson(obj) ?: return
            if (friends.isBlocked(m.from)) return
            val name = m.name?.takeIf { it.isNotEmpty() } ?: "Rider"
            // Typing signals from our own code are ignored.
            if (m.kind == "gtyp") { if (FriendCrypto.clean(m.from) != FriendCrypto.clean(identity.code)) noteTyping(threadId, name, m.t); return }
            val text = m.text ?: return; if (text.isEmpty()) return
            if (m.kind != "gchat") return
            ensureThread(threadId); clearTyping(threadId, name)
            val msg = ChatMessage(m.id, FriendCrypto.clean(m.from), name, text, m.t)
            // Notices are raised only for new messages that are not our own, and are labelled with
            // the sender and the thread title.
            if (chats.add(msg, threadId) && !chats.isMine(msg)) announceChat(threadId, "$name · ${chats.thread(threadId)?.title ?: "Group"}", text, m.t)
            return
        }
    }
    private fun announceChat(threadId: String, label: String, text: String, t: Double) {
        // No notice while the thread is open, popups are off, the thread is muted, or the message
        // is 1800 seconds old or more.
        if (chats.openId == threadId || !chats.popups) return
        chats.thread(threadId)?.let { if (it.muted) return }
        if (Clock.nowSeconds() - t >= 1800) return           // skip messages older than half an hour
        setMessageNotice(label, text)
        Fx.haptic("success")
        if (chats.readAloud) Fx.say("$label: $text")
    }

    // MARK: - Typing and read receipts
    public fun sendTyping(threadId: String) = locked {
        if (!sendTypingOn || !enabled) return@locked
        val t = chats.thread(threadId) ?: return@locked
        if (chatBlocker(t) != null) return@locked
        // Sends at most one typing signal per thread every 3 seconds, and never when the user
        // disabled it or the chat is blocked.
        val nowMs = Clock.now(); val last = lastTypingSent[threadId]; if (last != null && nowMs - last < 3000) return@locked
        lastTypingSent[threadId] = nowMs
        val now = Clock.nowSeconds()
        if (t.kind == "dm") {
            val secret = friends.friend(threadId)?.secret
            if (secret.isNullOrEmpty()) return@locked
            val msg = FriendMsg(UUID.randomUUID().toString(), "typ", identity.code, myName, myNid, t = now)
            val blob = FriendCrypto.seal(Json.write(msg.toJson()).toByteArray(Charsets.UTF_8), secret) ?: return@locked
            // Not retained, so a typing signal is never delivered again after a reconnect.
            mqtt.publish(FriendCrypto.dmTopic(secret, identity.code, "y"), blob, retain = false)
        } else {
            val secret = chatSecret(t) ?: return@locked
            val msg = FriendMsg(UUID.randomUUID().toString(), "gtyp", identity.code, myName, myNid, t = now)
            val blob = FriendCrypto.seal(Json.write(msg.toJson()).toByteArray(Charsets.UTF_8), secret) ?: return@locked
            mqtt.publish(FriendCrypto.groupTopic(secret, identity.code, 9), blob, retain = false)
        }
    }
    /**
     * Ignores signals 8 seconds old or more. It records the local receive time, which the 6-second
     * expiry then uses.
     */
    private fun noteTyping(threadId: String, name: String, t: Double) { if (Clock.nowSeconds() - t >= 8) return; val m = (typing[threadId] ?: mapOf()) + (name to Clock.now()); typing = typing + (threadId to m); Bus.changed() }
    /**
     * Changes typing only when the name is present, and raises no Bus change of its own.
     */
    private fun clearTyping(threadId: String, name: String) { val m = typing[threadId] ?: return; if (!m.containsKey(name)) return; typing = typing + (threadId to (m - name)) }
    private fun expireTyping(now: Long) {
        if (typing.isEmpty()) return
        // Drops names seen 6 seconds ago or more, and drops threads left empty. Bus.changed fires
        // only if something changed.
        val next = typing.mapValues { (_, m) -> m.filterValues { now - it < 6000L } }.filter { it.value.isNotEmpty() }
        if (next != typing) { typing = next; Bus.changed() }
    }
    public fun typingText(threadId: String): String? {
        val now = Clock.now()
        // Names are sorted, so two typers always appear in the same order. Three or more collapse
        // into a generic line.
        val names = (typing[threadId] ?: mapOf()).filterValues { now - it < 6000L }.keys.sorted()
        return when (names.size) { 0 -> null; 1 -> "${names[0]} is typing..."; 2 -> "${names[0]} and ${names[1]} are typing..."; else -> "Several people are typing..." }
    }
    public fun sendSeen(threadId: String) = locked {
        if (!readReceiptsOn || !enabled) return@locked
        val t = chats.thread(threadId) ?: return@locked; if (t.kind != "dm") return@locked
        val f = friends.friend(threadId) ?: return@locked; if (!f.linked) return@locked
        // Uses the newest message that is not ours, in DM threads with a linked friend only.
        val last = t.messages.lastOrNull { !chats.isMine(it) } ?: return@locked
        // Sends no receipt for a message no newer than the last one acknowledged. For example,
        // with 100.0 already sent and a newest message at 100.0, nothing goes out.
        val prev = lastSeenSent[threadId]; if (prev != null && prev >= last.t) return@locked
        lastSeenSent[threadId] = last.t
        send(f, "seen", n1 = last.t, slot = "s")
    }

    /**
     * Blocks by code and removes that code's messages when known, then deletes the thread and
     * removes the friend, which may rotate our secret.
     */
    public fun block(f: Friend) { f.code?.let { friends.block(it, f.shown); chats.removeMessages(it) }; chats.delete(f.id); remove(f) }
    /**
     * Blank codes and our own code are ignored. A code that belongs to no friend is still blocked
     * and has its messages removed.
     */
    public fun blockSender(code: String, name: String) { val clean = FriendCrypto.clean(code); if (clean.isEmpty() || clean == FriendCrypto.clean(identity.code)) return; friends.byCode(clean)?.let { block(it) } ?: run { friends.block(clean, name); chats.removeMessages(clean) } }
    public fun reportText(name: String, code: String, reason: String, message: String, context: String? = null): String = Moderation.reportText(name, code, reason, message, context)
}
