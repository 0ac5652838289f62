package com.quaterel.core

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Small self-reconnecting MQTT 3.1.1 client (our own framing) over plain sockets from the injected
 * [SocketOpener], with its own keepalive pings and its own bounded reconnect loop.
 *
 * Feature set: CONNECT (clean session, optional retained will), SUBSCRIBE, UNSUBSCRIBE, PUBLISH (QoS 0),
 * PINGREQ keepalive. No QoS 1/2 and no persistent session.
 */
class MqttClient(private val idBase: String, private val opener: SocketOpener = TlsOpener) {

    /** Inbound delivery + disruption notifications. Called from an I/O thread - hosts must marshal to
     * their own main thread before touching UI. */
    interface Listener {
        fun onMessage(topic: String, payload: ByteArray)
        fun onState(connected: Boolean, text: String)
    }

    /** Process-wide network availability probe, set by the app. While it reports no network, a session
     * reports [waitingText] and waits instead of opening a socket. Shared by every MqttClient. Defaults
     * to true. */
    companion object {
        @Volatile var hasNetwork: () -> Boolean = { true }
    }

    /** Status texts reported to the listener; the app may replace them with localised ones. */
    @Volatile var connectingText: String = "Connecting..."
    @Volatile var connectedText: String = "Connected"
    @Volatile var waitingText: String = "Waiting for signal..."

    @Volatile var listener: Listener? = null

    // ALL mutable connection state is changed under `lock` - generation-guarded so a stale
    // session/reconnect superseded by start()/stop() cannot touch the NEW socket.
    private val lock = Object()
    // Separate lock used ONLY to serialize the actual socket write+flush, so two caller threads can
    // never interleave their bytes on `out`. `lock` is released as soon as the OutputStream reference
    // has been read, so it alone couldn't serialize concurrent writes.
    private val writeLock = Object()
    private var generation = 0
    private var host = ""
    private var port = 8883
    private var filters: List<String> = emptyList()
    private var subscribed: Set<String> = emptySet()
    private var willTopic: String? = null
    private var willPayload: ByteArray? = null
    private var socket: Socket? = null
    private var out: OutputStream? = null
    private var up = false
    private val outbox = ArrayList<Out>()
    private var packetId = 0

    // Single long-lived worker that takes over writes requested from the main thread, so the socket
    // write never runs there; the write itself still happens under writeLock.
    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "quaterel-mqtt-write").apply { isDaemon = true }
    }

    val isConnected: Boolean get() = synchronized(lock) { up }

    /** Connect to `host[:port]` (default port 8883) on a fresh background loop, superseding any
     * running session. The optional will is registered with the broker on CONNECT. */
    fun start(host: String, filters: List<String>, willTopic: String? = null, willPayload: ByteArray? = null) {
        val gen: Int
        synchronized(lock) {
            gen = ++generation
            val parts = host.trim().split(":")
            // For example, "broker:1883" gives port 1883, while "broker" or a non-numeric port
            // falls back to 8883.
            this.host = parts[0]; this.port = parts.getOrNull(1)?.toIntOrNull() ?: 8883
            this.filters = filters.toList()
            this.willTopic = willTopic; this.willPayload = willPayload
            // Closing here makes a superseded loop's blocked read throw, so it notices the new
            // generation.
            closeSocketLocked()
        }
        // Own daemon thread: the reconnect loop blocks in read/sleep.
        Thread({ runLoop(gen) }, "quaterel-mqtt-$idBase").apply { isDaemon = true }.start()
    }

    /** Stop. May be called from the main thread: just bumps the generation and closes the socket so
     * the loop winds itself down - never joins. */
    fun stop() {
        synchronized(lock) { generation++; closeSocketLocked() }
        // The listener is called on the caller's thread here, not on the I/O thread.
        report(false, "Off")
    }

    /** Change the subscription set live, without reconnecting. */
    fun setFilters(list: List<String>) {
        var add: List<String>
        var remove: List<String>
        synchronized(lock) {
            filters = list.toList()
            // While down, only the list is stored. The next CONNACK subscribes to all of it.
            if (!up) return
            add = list.filter { it !in subscribed }
            remove = subscribed.filter { it !in list }
            // This is updated before sending. If a send fails, the socket closes and the reconnect
            // subscribes to the full filter list again.
            subscribed = list.toSet()
        }
        try {
            if (add.isNotEmpty()) sendSubscribe(add)
            if (remove.isNotEmpty()) sendUnsubscribe(remove)
        } catch (e: IOException) { synchronized(lock) { closeSocketLocked() } }
    }

    fun publish(topic: String, payload: ByteArray, retain: Boolean = false) {
        val send: Boolean
        synchronized(lock) {
            send = up
            if (!send) {
                // Only the newest queued payload per topic is kept. Beyond 40 topics the oldest
                // entry is dropped to make room.
                outbox.removeAll { it.topic == topic }
                if (outbox.size >= 40) outbox.removeAt(0)
                outbox.add(Out(topic, payload, retain))
            }
        }
        if (send) try { sendPublish(topic, payload, retain) }
                  catch (e: IOException) { synchronized(lock) { closeSocketLocked() } }
    }

    // ---- internals ----

    /** True while this session is still the live one. Checked under [lock] by everything that touches
     * the shared socket so a superseded loop can never mutate a newer connection's state. */
    private fun isCurrent(gen: Int) = synchronized(lock) { gen == generation }

    private fun report(ok: Boolean, text: String) { listener?.onState(ok, text) }

    /** Close the current socket. Caller MUST hold [lock]. */
    private fun closeSocketLocked() {
        up = false
        try { socket?.close() } catch (e: Exception) {}
        socket = null
        out = null
    }

    /** Reconnect loop on its own daemon thread: retries every 5 s until superseded or no host is set. */
    private fun runLoop(gen: Int) {
        loop@ while (isCurrent(gen)) {
            var failure = ""
            try {
                session(gen)
            } catch (e: Exception) {
                // Short one-liner (exception type + message) to the in-app log.
                failure = "${e.javaClass.simpleName}: ${e.message.orEmpty()}".take(90)
                // Logging problems are swallowed so that they can never end the reconnect loop.
                try { AppLog.log("relay", "Connection failed: $failure") } catch (_: Throwable) {}
            }
            // Wind down whatever this session left open - but ONLY if it is still ours; never stamp
            // down a newer session's socket.
            synchronized(lock) { if (gen == generation) closeSocketLocked() }
            // The close above comes first so that a stale loop releases its socket before exiting.
            if (!isCurrent(gen)) break@loop
            if (!hostSet) { report(false, "No relay server set."); break@loop }
            val hint = when {
                failure.contains("refused", true) && failure.contains("Server refused") -> "The server refused the connection."
                failure.contains("Bad length") -> "Bad data from the server."
                else -> "Connection failed."
            }
            report(false, "$hint Trying again...")
            var slept = 0
            // The wait runs in 200 ms steps so that stop() or start() ends it within about 200 ms.
            while (slept < 5000 && isCurrent(gen)) { Thread.sleep(200); slept += 200 }
        }
    }

    @Volatile private var hostSet = true   // false once a session found no host configured

    private fun session(gen: Int) {
        val (h, p) = synchronized(lock) { Pair(host, port) }
        // runLoop reads this after session() returns, to tell "no host" apart from a failed
        // connect.
        hostSet = h.isNotBlank()
        if (!hostSet) return
        // Don't open a socket while there is no network; just report waiting until it returns.
        while (!hasNetwork() && isCurrent(gen)) { report(false, waitingText); Thread.sleep(2000) }
        if (!isCurrent(gen)) return
        report(false, connectingText)
        val s = opener.open(h, p)
        // A ping goes out after each 30 s without inbound data. The reply, like any packet, resets
        // lastHeard, so only 100 s of total silence ends the session.
        s.soTimeout = 30_000   // read timeout drives keepalive pings and dead-link detection
        synchronized(lock) {
            // start() or stop() ran during opener.open(), so this socket is discarded.
            if (gen != generation) { s.close(); return }   // superseded while connecting
            socket = s; out = s.getOutputStream()
        }
        val inp = DataInputStream(s.inputStream)
        sendConnect()
        var lastHeard = System.currentTimeMillis()
        var lastPing = lastHeard
        // Pings are only sent once the session is marked up, not while waiting for CONNACK or SUBACK.
        fun pingIfUp() {
            if (synchronized(lock) { up }) { sendRaw(byteArrayOf(0xC0.toByte(), 0)); lastPing = System.currentTimeMillis() }
        }
        while (isCurrent(gen)) {
            val b0: Int
            try { b0 = inp.read() }
            catch (e: SocketTimeoutException) {
                if (System.currentTimeMillis() - lastHeard > 100_000) throw IOException("Server went quiet")
                pingIfUp()   // keepalive ping
                continue
            }
            if (b0 < 0) throw IOException("Closed")
            var len = 0; var mult = 1
            while (true) {
                val b = inp.read(); if (b < 0) throw IOException("Closed")
                // Remaining length is base-128, low 7 bits first, with bit 7 meaning another byte
                // follows. For example, bytes 0xC1 0x02 give 65 + 2*128 = 321.
                len += (b and 127) * mult; mult *= 128
                if (b and 128 == 0) break
                // A fourth byte that still has bit 7 set would push mult to 128^4, so at most four
                // length bytes are accepted.
                if (mult >= 128 * 128 * 128 * 128) throw IOException("Bad length")
            }
            val body = readBody(inp, len)
            lastHeard = System.currentTimeMillis()
            handle(gen, b0, body)
            // Steady inbound traffic keeps reads from timing out, so pings are also sent on a timer here.
            if (System.currentTimeMillis() - lastPing >= 30_000) pingIfUp()
        }
    }

    /** Read [len] body bytes in chunks, so memory grows only as data actually arrives. */
    private fun readBody(inp: DataInputStream, len: Int): ByteArray {
        // Initial capacity is capped so that a large declared length (up to 268,435,455) does not
        // preallocate before the bytes arrive.
        val buf = ByteArrayOutputStream(minOf(len, 8192))
        val chunk = ByteArray(8192)
        var left = len
        while (left > 0) {
            val n = inp.read(chunk, 0, minOf(left, chunk.size))
            if (n < 0) throw IOException("Closed")
            buf.write(chunk, 0, n); left -= n
        }
        return buf.toByteArray()
    }

    private fun handle(gen: Int, fixed: Int, body: ByteArray) {
        when (fixed shr 4) {
            2 -> { // CONNACK: body = ack-flags, return-code
                // Return code 0 means accepted. Anything else ends the session, and runLoop
                // matches the "Server refused" text for its hint.
                if (body.size < 2 || body[1].toInt() != 0) throw IOException("Server refused (code ${body.getOrElse(1){-1}.toInt()})")
                val list = synchronized(lock) { filters.toList() }
                // With no filters there is no SUBACK to wait for, so CONNACK alone completes the
                // connect.
                if (list.isEmpty()) becomeConnected(gen, emptyList()) else {
                    // This is recorded before sending so that setFilters() diffs against what this
                    // session subscribed.
                    synchronized(lock) { subscribed = list.toSet() }
                    sendSubscribe(list)
                }
            }
            3 -> { // PUBLISH: topic-len(2) topic [packet-id] payload
                if (body.size < 2) return
                val qos = (fixed shr 1) and 3
                val tl = ((body[0].toInt() and 255) shl 8) or (body[1].toInt() and 255)
                // The topic length comes from the packet, so it is bounds-checked before the
                // String is built.
                var off = 2 + tl; if (off > body.size) return   // malformed length - never crash the client
                val topic = String(body, 2, tl, Charsets.UTF_8)
                // With QoS 1 or 2 a 2-byte packet id sits between the topic and the payload, and
                // it is skipped.
                if (qos > 0) off += 2; if (off > body.size) return   // QoS>0 packet id must be present
                listener?.onMessage(topic, body.copyOfRange(off, body.size))
            }
            // Later SUBACKs from setFilters() find `up` already true and are ignored.
            9 -> if (!synchronized(lock) { up }) becomeConnected(gen, emptyList())   // SUBACK: first one completes the connect
        }
    }

    private fun becomeConnected(gen: Int, unused: List<String>) {
        val drain: List<Out>
        synchronized(lock) {
            // Superseded while we were blocked in SUBSCRIBE/SUBACK: do NOT mark this (stale) socket
            // connected - a newer session owns `up` and will drain the outbox itself. Only a current
            // generation may flip `up` true.
            if (gen != generation) return
            // Queued messages are sent in order, outside the lock. A send failure propagates out
            // of session() and triggers the reconnect.
            up = true; drain = outbox.toList(); outbox.clear()
        }
        report(true, connectedText)
        for (o in drain) sendPublish(o.topic, o.payload, o.retain)
        // Filters changed while waiting for SUBACK are subscribed/unsubscribed now.
        setFilters(synchronized(lock) { filters })
    }

    // ---- packet building (MQTT 3.1.1) ----

    private class Out(val topic: String, val payload: ByteArray, val retain: Boolean)

    private fun text(s: String): ByteArray {
        val b = s.toByteArray(Charsets.UTF_8)
        /**
         * The 2-byte big-endian length comes before the UTF-8 bytes. For example, "abc" becomes 00
         * 03 61 62 63.
         */
        return byteArrayOf((b.size shr 8).toByte(), (b.size and 255).toByte()) + b
    }

    private fun packet(fixed: Int, body: ByteArray): ByteArray {
        val head = ByteArrayOutputStream().apply {
            write(fixed); var x = body.size
            // This mirrors the decoder in session(). For example, 321 is written as 0xC1 (65 with
            // the continue bit set) and then 0x02.
            do { var d = x % 128; x /= 128; if (x > 0) d = d or 128; write(d) } while (x > 0)
        }
        return head.toByteArray() + body
    }

    private fun onMainThread(): Boolean =
        try { Looper.getMainLooper().thread === Thread.currentThread() } catch (e: Throwable) { false }

    /** Write one packet. Always writes under [writeLock] so concurrent callers can't interleave bytes.
     * When called from the main thread, the write is dispatched to [writer] so it never blocks there;
     * a failure of such a deferred write closes the socket so the reconnect loop can recover. */
    private fun sendRaw(data: ByteArray) {
        val o = synchronized(lock) { out } ?: throw IOException("Not connected")
        if (onMainThread()) {
            writer.execute {
                try {
                    synchronized(writeLock) { o.write(data); o.flush() }
                } catch (e: Exception) {
                    synchronized(lock) { if (out === o) closeSocketLocked() }
                }
            }
            return
        }
        synchronized(writeLock) { o.write(data); o.flush() }
    }

    private fun nextId(): Int =
        synchronized(lock) { packetId = if (packetId >= 65535) 1 else packetId + 1; packetId }

    private fun sendConnect() {
        // Client id: idBase plus 4 random hex chars.
        val id = idBase + "-" + UUID.randomUUID().toString().substring(0, 4)
        val wt = synchronized(lock) { willTopic }; val wp = synchronized(lock) { willPayload }
        val hasWill = !wt.isNullOrEmpty() && wp != null && wp.isNotEmpty()
        // 0x02 is clean session. 0x26 adds the will flag (0x04) and will retain (0x20), and the
        // will QoS bits stay 0.
        val flags = if (hasWill) 0x26 else 0x02   // clean session (+ retained QoS 0 will)
        // Protocol name "MQTT", level 4, the flags byte, then a 2-byte keepalive of 60 seconds.
        val vh = byteArrayOf(0, 4, 'M'.code.toByte(), 'Q'.code.toByte(), 'T'.code.toByte(), 'T'.code.toByte(), 4, flags.toByte(), 0, 60)   // keepalive 60s
        sendRaw(packet(0x10, vh + text(id) + (if (hasWill) { text(wt!!) + byteArrayOf((wp!!.size shr 8).toByte(), (wp.size and 255).toByte()) + wp } else ByteArray(0))))
    }

    private fun sendSubscribe(list: List<String>) {
        if (list.isEmpty()) return
        val pid = nextId()
        val body = ByteArrayOutputStream().apply {
            write(pid shr 8); write(pid and 255)
            for (f in list) { write(text(f)); write(0) }   // QoS 0
        }.toByteArray()
        // 0x82 is SUBSCRIBE (type 8) with the required flags 0010.
        sendRaw(packet(0x82, body))
    }

    /** MQTT 3.1.1 MUST send flags 0b0010 on UNSUBSCRIBE or the broker rejects/ignores it. */
    private fun sendUnsubscribe(list: List<String>) {
        if (list.isEmpty()) return
        val pid = nextId()
        val body = ByteArrayOutputStream().apply {
            write(pid shr 8); write(pid and 255)
            for (f in list) write(text(f))
        }.toByteArray()
        sendRaw(packet(0xA2, body))
    }

    private fun sendPublish(topic: String, payload: ByteArray, retain: Boolean) {
        // 0x30 is PUBLISH at QoS 0, and bit 0 is the retain flag.
        sendRaw(packet((0x30 or if (retain) 1 else 0), text(topic) + payload))
    }
}
