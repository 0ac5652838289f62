/*
 * Tracks moderation state for friends and chat: which friend codes and devices are banned, which
 * warnings target the local user, and which features the server has switched off. init restores
 * the cached lists, device map, dismissed warnings and clock offset from the KeyValueStore.
 * refresh recomputes local status and, at most every 110 seconds unless forced, fetches the server
 * list in the background; apply then parses and caches it, runs readLists and recompute, and fires
 * the onBans, onSelfBanChange and onFlags callbacks. It also posts abuse reports under a shared
 * 30-second cooldown and a once-a-day usage ping.
 */
package com.quaterel.core

import java.io.IOException
import java.security.NoSuchAlgorithmException

object Moderation {
  private var store: KeyValueStore? = null
  private val lock = Any()

  @Volatile var deviceId = ""
  @Volatile private var bans: List<BanInfo> = emptyList()
  @Volatile private var warns: List<WarnInfo> = emptyList()
  /**
   * Ids of warnings the user has dismissed, so recompute skips them; only the newest 200 are
   * written to the store.
   */
  private val warnSeen = LinkedHashSet<String>()
  /**
   * readLists keeps only "friends", "group" and "reports" here; any other name from the server is
   * dropped.
   */
  @Volatile private var off: Set<String> = emptySet()
  // Difference between the server clock and the local clock.
  @Volatile private var offsetMs = 0L
  /**
   * Set while a fetch is in flight so overlapping refresh calls don't start a second request;
   * lastCheck is the local time the last fetch started.
   */
  @Volatile private var checking = false
  private var lastCheck = 0L
  private var lastReport = 0L
  /**
   * Maps a cleaned friend code to its 16-character device id. Insertion order lets noteDevice
   * evict the oldest entry, and access goes through lock.
   */
  private val devices = LinkedHashMap<String, String>()
  @Volatile var myBan: BanInfo? = null
    private set
  val selfBanned: Boolean get() = myBan != null

  fun isOff(feature: String) = off.contains(feature)
  val friendsOff: Boolean get() = selfBanned || isOff("friends")

  fun friendsOffText(): String =
    if (selfBanned) "The QuateRel developer has removed your access to Friends and chat. " + banLine()
    else "Friends and chat have been switched off by the developer for now. They will come back on their own."
  @Volatile var pendingWarning: WarnInfo? = null
    private set

  val fullBanned: Boolean get() = myBan?.full == true

  /**
   * The offset and lists are loaded before recompute, so active() compares ban ends against
   * estimated server time from the first check.
   */
  fun init(store: KeyValueStore, identity: FriendIdentity, deviceHash: String) {
    this.store = store
    this.identity = identity
    this.deviceId = FriendCrypto.clean(deviceHash).take(16)
    synchronized(lock) {
      val obj = Json.parseOrNull(store.getString("friendDevicesV1") ?: "{}") as? Map<*, *>
      obj?.forEach { (k, v) ->
        if (k is String && v is String) devices[k] = v
      }
    }
    val seen = Json.parseOrNull(store.getString("modWarnSeenV1") ?: "[]") as? List<*>
    seen?.forEach { if (it is String) warnSeen.add(it) }
    offsetMs = store.getString("modOffsetV1")?.toLongOrNull() ?: 0L
    (Json.parseOrNull(store.getString("modBansV1") ?: "{}") as? Map<*, *>)?.let { readLists(it) }
    recompute()
  }

  private fun strSet(x: Any?): Set<String> =
    (x as? List<*>)?.mapNotNull { (it as? String)?.let(FriendCrypto::clean)?.takeIf { s -> s.isNotEmpty() } }?.toSet() ?: emptySet()

  /**
   * Accepts two shapes: a "bans" list of objects (c codes, d devices, reason, until, full), or
   * flat "codes"/"devices" lists that become one ban with no reason, no end and full false.
   * Warnings without a string id are skipped.
   */
  private fun readLists(m: Map<*, *>) {
    val nb = ArrayList<BanInfo>()
    val list = m["bans"] as? List<*>
    if (list != null) {
      list.forEach {
        val o = it as? Map<*, *> ?: return@forEach
        nb.add(BanInfo(strSet(o["c"]), strSet(o["d"]), (o["reason"] as? String) ?: "", (o["until"] as? Number)?.toLong() ?: 0L, (o["full"] as? Boolean) ?: false))
      }
    } else {
      val codes = strSet(m["codes"])
      val devs = strSet(m["devices"])
      if (codes.isNotEmpty() || devs.isNotEmpty()) nb.add(BanInfo(codes, devs, "", 0, false))
    }
    bans = nb
    off = strSet(m["off"]).filter { it == "friends" || it == "group" || it == "reports" }.toSet()
    val nw = ArrayList<WarnInfo>()
    (m["warns"] as? List<*>)?.forEach {
      val o = it as? Map<*, *> ?: return@forEach
      val id = o["id"] as? String ?: return@forEach
      nw.add(WarnInfo(id, strSet(o["c"]), strSet(o["d"]), (o["message"] as? String) ?: ""))
    }
    warns = nw
  }

  private fun nowServer(): Long = Clock.now() + offsetMs
  /**
   * until 0 means the ban never ends. Otherwise, with until 1000, offset 200 and local clock 900,
   * server time is 1100, so the ban is no longer active.
   */
  private fun active(b: BanInfo) = b.until == 0L || b.until > nowServer()
  /**
   * An empty own code or device id never matches, so a missing identity cannot match anything.
   */
  private fun mine(codes: Set<String>, devs: Set<String>): Boolean {
    val code = identity?.let { FriendCrypto.clean(it.code) } ?: ""
    return (code.isNotEmpty() && codes.contains(code)) || (deviceId.isNotEmpty() && devs.contains(deviceId))
  }

  private var identity: FriendIdentity? = null

  // Returns true when the own ban status changed.
  private fun recompute(): Boolean {
    val was = myBan != null
    val mine = bans.filter { active(it) && mine(it.codes, it.devices) }
    // A full ban wins over partial ones, so fullBanned holds whenever any matching active ban is
    // full.
    myBan = mine.firstOrNull { it.full } ?: mine.firstOrNull()
    pendingWarning = warns.firstOrNull { it.id !in warnSeen && mine(it.codes, it.devices) }
    return was != (myBan != null)
  }

  var onSelfBanChange: () -> Unit = {}

  fun banLine(): String {
    val b = myBan ?: return ""
    val r = if (b.reason.isEmpty()) "No reason was given." else "Reason: ${b.reason}"
    // until is in server time; subtracting offsetMs turns it back into local time for display.
    val e = if (b.until == 0L) "This ban has no end date." else "This ban ends " +
      java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
        .format(java.util.Date(b.until - offsetMs)) + "."
    return "$r $e"
  }

  fun dismissWarning() {
    val w = pendingWarning ?: return
    warnSeen.add(w.id)
    store?.putString("modWarnSeenV1", Json.write(warnSeen.toList().takeLast(200)))
    pendingWarning = warns.firstOrNull { it.id !in warnSeen && mine(it.codes, it.devices) }
    Bus.changed()
  }

  /**
   * Matches by the code itself or by the device last recorded for that code through noteDevice.
   */
  fun isBanned(code: String): Boolean {
    val f = FriendCrypto.clean(code)
    if (f.isEmpty()) return false
    val dev = synchronized(lock) { devices[f] }
    return bans.any { active(it) && (f in it.codes || (dev != null && dev in it.devices)) }
  }

  fun deviceOf(code: String): String? = synchronized(lock) { devices[FriendCrypto.clean(code)] }

  fun noteDevice(from: String, did: String?) {
    if (did.isNullOrBlank()) return
    val code = FriendCrypto.clean(from)
    val dev = FriendCrypto.clean(did).take(16)
    if (code.isEmpty() || dev.isEmpty()) return
    synchronized(lock) {
      // An unchanged pair returns early. A changed one is removed and re-added so it moves to the
      // newest end, then the oldest entries are dropped until at most 300 remain.
      if (devices[code] == dev) return
      devices.remove(code)
      devices[code] = dev
      while (devices.size > 300) devices.remove(devices.keys.first())
      store?.putString("friendDevicesV1", Json.write(devices))
    }
  }

  /**
   * Local recompute runs first so an expired ban lifts without network, and callbacks fire only
   * when friendsOff flips.
   */
  fun refresh(force: Boolean = false) {
    val wasOff = friendsOff
    recompute()
    if (wasOff != friendsOff) { onSelfBanChange(); Bus.changed() }
    val now = Clock.now()
    if (checking || (!force && now - lastCheck < 110_000L)) return
    checking = true
    lastCheck = now
    Http.background {
      val resp = Http.get("${Cfg.apiBase}/bans", 8000)
      // checking is cleared even when resp is null, so a failed fetch can be retried on the next
      // refresh after the 110-second window.
      Core.post {
        checking = false
        resp?.let(::apply)
      }
    }
  }

  private fun apply(body: String) {
    val obj = Json.parseOrNull(body) as? Map<*, *> ?: return
    (obj["now"] as? Number)?.toLong()?.let {
      offsetMs = it - Clock.now()
      store?.putString("modOffsetV1", offsetMs.toString())
    }
    val wasOff = friendsOff
    val oldOff = off
    readLists(obj)
    // The raw body is cached so init can rebuild the lists without network.
    store?.putString("modBansV1", body.take(200_000))
    recompute()
    // onBans runs after every successful parse; onSelfBanChange and onFlags run only on change.
    onBans()
    if (wasOff != friendsOff) onSelfBanChange()
    if (oldOff != off) onFlags()
    Bus.changed()
  }

  var onFlags: () -> Unit = {}
  var onBans: () -> Unit = {}

  /**
   * Sends once per local calendar day. The id is the first 10 hex characters of SHA-256 of
   * "usage:" plus deviceId. f packs flags as bits: friends and crash on give 1 or 4, which is 5,
   * sent as "5". The day is stored only on a 2xx reply, so a failure is retried on a later call.
   */
  @Throws(IOException::class, NoSuchAlgorithmException::class)
  fun pingUsage() {
    val s = store ?: return
    if (!Cfg.usageOn || deviceId.isEmpty()) return
    val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
    if (s.getString("usageDayV1") == day) return
    val id = java.security.MessageDigest.getInstance("SHA-256")
      .digest("usage:$deviceId".toByteArray()).joinToString("") { "%02x".format(it) }.take(10)
    var f = 0
    if (Cfg.friendsOn) f = f or 1
    if (Cfg.groupOn) f = f or 2
    if (Cfg.crashOn) f = f or 4
    if (Cfg.rideMode) f = f or 8
    val body = Json.write(mapOf("p" to "a", "v" to "9.0", "f" to f.toString(16), "id" to id))
    CrashHooks.post("${Cfg.apiBase}/usage", body,
      mapOf("Content-Type" to "application/json")) { code ->
      if (code in 200..299) Core.post { s.putString("usageDayV1", day) }
    }
  }

  /**
   * The message is cut to 500 characters and the chat context to its last 6000.
   */
  fun reportText(name: String, code: String, reason: String, message: String?, context: String? = null): String {
    val me = identity
    val dev = deviceOf(code)?.uppercase()
    var t = "**QuateRel report**\nWho: $name\nCode: ${FriendIdentity.prettyCode(code)}\nDevice: ${dev ?: "unknown"}\nReason: $reason"
    if (!message.isNullOrEmpty()) t += "\nMessage: ${message.take(500)}"
    if (!context.isNullOrEmpty()) t += "\n\nRecent chat (as the reporter's phone saw it):\n${context.takeLast(6_000)}\n"
    if (me != null) t += "\nReported by: ${FriendIdentity.prettyCode(me.code)} (${Cfg.displayName})"
    t += "\nTime: ${java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(java.util.Date())}"
    t += "\nBan page: ${Cfg.apiBase}/admin?code=${FriendCrypto.clean(code)}${dev?.let { "&device=$it" } ?: ""}"
    return t
  }

  /**
   * sendReport and sendRawReport share lastReport, so one cooldown covers both. It is set before
   * posting, so a failed send still starts the 30 seconds.
   */
  fun sendReport(name: String, code: String, reason: String, message: String?, context: String?,
                 done: (String?) -> Unit) {
    if (isOff("reports")) { done("Reports are switched off for now. Try again later."); return }
    val now = Clock.now()
    if (now - lastReport < 30_000) { done("Wait a moment before sending another report."); return }
    lastReport = now
    postReport(reportText(name, code, reason, message, context), done)
  }

  fun sendRawReport(text: String, done: (String?) -> Unit) {
    if (isOff("reports")) { done("Reports are switched off for now. Try again later."); return }
    val now = Clock.now()
    if (now - lastReport < 30_000) { done("Wait a moment before sending another report."); return }
    lastReport = now
    postReport(text, done)
  }

  private fun postReport(text: String, done: (String?) -> Unit) {
    CrashHooks.post(
      "${Cfg.apiBase}/report",
      Json.write(mapOf("content" to text)),
      mapOf("Content-Type" to "application/json"),
    ) { code ->
      Core.post {
        // done gets null on success and a user-facing error string otherwise; a null code means no
        // HTTP reply was received.
        done(when {
          code in 200..299 -> null
          code == null -> "Couldn't reach the server. Check your connection and try again."
          code == 429 -> "You're sending reports too fast. Try again in a minute."
          else -> "Couldn't send the report ($code). Try again later."
        })
      }
    }
  }
}
