/*
 * Tests the rider group and the friend network between two phones over a broker on the loopback
 * address, and also the group and friend ciphers. Each phone is its own in-memory store. Because
 * Db and Cfg are shared by the whole process, the test re-inits Db with a phone's store before
 * acting as that phone. Core.post queues callbacks in q, and until() runs them on the test thread,
 * each under the store of the phone it came from.
 */
package com.quaterel.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Rider group and friend net between two phones over the loopback broker (stubs/start.sh), and their ciphers. */
class RelayTest {
    /**
     * Opens plain TCP sockets to the broker.
     */
    private val plain = SocketOpener { h, p -> Socket(h, p) }
    private val q = LinkedBlockingQueue<() -> Unit>()

    /**
     * Waits up to 10 s, running one queued callback per poll of up to 100 ms. It fails with "timed
     * out" once the time is up.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) { q.poll(100, TimeUnit.MILLISECONDS)?.invoke(); assertTrue("timed out", System.currentTimeMillis() < end) }
    }

    /**
     * Makes a fresh store current, gives it the rider id and the upper-cased name, and turns the
     * group on with the shared code and the broker address.
     */
    private fun phone(id: String, code: String) = MemoryStore().apply {
        Db.init(this); putString("nearbyId", id); Cfg.riderName = id.uppercase()
        Cfg.groupOn = true; Cfg.groupCode = code; Cfg.relayHost = "127.0.0.1:18830"
    }

    @Test
    fun twoRiderGroupsSeeEachOthersStatusThroughTheBroker() {
        val code = RelayCrypto.makeCode()
        val (a, b) = phone("ridera", code) to phone("riderb", code)
        // Each phone's callbacks run under its own settings, as on two devices.
        Core.post = { fn -> val s = if (Thread.currentThread().name.endsWith("ridera")) a else b; q.add { Db.init(s); fn() } }
        Db.init(a); val ga = RiderGroup(FriendStore(a), plain).apply { applyTransports() }
        Db.init(b); val gb = RiderGroup(FriendStore(b), plain).apply { applyTransports() }
        until { ga.connected && gb.connected }
        assertEquals("Connected to the group", gb.getGroupStatus())
        Db.init(a); ga.updateSelf(-37.80, 145.0, 42.0, 90.0); ga.sendStatus(42.0, 90.0, 61.2, 60.5, 3, 12.0)
        until { gb.riders.isNotEmpty() }
        val seen = gb.riders.single()
        // The status carries the speed, the best lap of 60.5 and lap number 3; the other 61.2
        // value is not checked.
        assertEquals(listOf("ridera", "RIDERA", 42.0, 60.5, 3), listOf(seen.id, seen.name, seen.kmh, seen.bestLap, seen.lapNo))
        Db.init(b); gb.updateSelf(-37.801, 145.0, 30.0, null); gb.sendStatus(30.0, null, null, null, 0, null)
        until { ga.riders.isNotEmpty() }
        assertEquals("RIDERB", ga.riders.single().name)
        // 0.001 degrees of latitude × 111 320 m is about 111 m.
        assertEquals(111.0, ga.distanceTo(ga.riders.single())!!, 1.0)
        // Post goes back to running inline so later tests are not queued.
        ga.shutdown(); gb.shutdown(); Core.post = { it() }
    }

    @Test
    fun friendRequestAcceptAndChatBetweenTwoIdentities() {
        // Db's store only carries the broker address; each friend net keeps its own store.
        Db.init(MemoryStore()); Cfg.relayHost = "127.0.0.1:18830"
        val nets = List(2) {
            val s = MemoryStore()
            val id = FriendIdentity(s); val friends = FriendStore(s)
            FriendNet(s, friends, ChatStore(s) { id.code }, id, RiderGroup(friends, plain), plain).apply { attach() }
        }
        val (ann, bob) = nets
        until { ann.connected && bob.connected }
        assertEquals("A friend code has 10 letters and numbers.", ann.sendRequest("abc"))
        assertEquals("That is your own code.", ann.sendRequest(ann.identity.pretty()))
        // A null answer means the request went out.
        assertNull(ann.sendRequest(bob.identity.pretty()))
        until { bob.incoming.isNotEmpty() }
        // The incoming request carries the cleaned form of Ann's code.
        assertEquals(FriendCrypto.clean(ann.identity.code), bob.incoming.single().code)
        bob.accept(bob.incoming.single())
        until { ann.friends.friends.any { it.linked } && bob.friends.friends.any { it.linked } }
        // Once both sides are linked, Ann's outgoing list is empty.
        assertTrue(ann.outgoing.isEmpty())
        val toBob = ann.friends.byCode(bob.identity.code)!!
        assertNull(ann.sendChat(toBob.id, "  see you at the gate  "))
        val fromAnn = bob.friends.byCode(ann.identity.code)!!
        until { bob.chats.thread(fromAnn.id)?.messages?.isNotEmpty() == true }
        // The message arrives with its outer spaces trimmed.
        assertEquals("see you at the gate", bob.chats.thread(fromAnn.id)!!.messages.single().text)
        assertEquals(1, bob.chats.unreadTotal)
        nets.forEach { it.shutdown() }
    }

    @Test
    fun groupAndFriendPayloadsOpenOnlyWithTheirKey() {
        val json = Json.write(NearbyAlert("Ann", -37.8, 145.0, false, senderId = "a1", kind = "status").toJson()).toByteArray()
        val sealed = RelayCrypto.seal(json, "abcd efgh")!!
        // Sealing with "abcd efgh" and opening with " ABCDEFGH" works, so spaces and case do not
        // change the key; the topic behaves the same way.
        assertArrayEquals(json, RelayCrypto.open(sealed, " ABCDEFGH"))
        assertEquals(RelayCrypto.topic("abcdefgh"), RelayCrypto.topic("AbCd EfGh"))
        assertNull(RelayCrypto.open(sealed, "abcdefgj"))
        // A code one letter off, or a single changed byte at index 20, makes open return null.
        assertNull(RelayCrypto.open(sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }, "abcdefgh"))
        // Two seals of the same data differ, so each seal adds fresh random input.
        assertNotEquals(sealed.toList(), RelayCrypto.seal(json, "abcdefgh")!!.toList())
        // Friend sealing ignores the dash and the case, a different code fails, and the group
        // cipher cannot open a friend payload.
        val dm = FriendCrypto.seal("hi".toByteArray(), "AB-CD")!!
        assertEquals("hi", String(FriendCrypto.open(dm, "abcd")!!))
        assertNull(FriendCrypto.open(dm, "abce"))
        assertNull(RelayCrypto.open(dm, "AB-CD"))
    }
}
