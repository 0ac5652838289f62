/*
 * Runs the social profile client against an HTTP server on the loopback address as one scenario.
 * It checks handles, makes two accounts, posts a ride, searches, follows and unfollows, and reads
 * the feed and a profile. It then checks the failures for a bad token and an unreachable host.
 * SocialApi.token decides who is acting at each step. The server base address comes from the
 * socialBase key in Db.store, so changing that key redirects later calls.
 */
package com.quaterel.app

import com.quaterel.core.Db
import com.quaterel.core.MemoryStore
import com.quaterel.core.RelayCrypto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The cloud profile client against the loopback social stand-in (stubs/start.sh). */
class SocialApiTest {
    /**
     * Returns the SocialError the block throws. If the block throws nothing, fail raises an
     * AssertionError, which this catch does not take, so the test fails. The throw after it only
     * gives the try expression a SocialError type.
     */
    private fun err(block: suspend () -> Unit): SocialError =
        try { runBlocking { block() }; fail("no error"); throw IllegalStateException() } catch (e: SocialError) { e }

    @Test
    fun profilesAreMadeFoundFollowedAndFeedTheirRides() = runBlocking {
        Db.init(MemoryStore()); Db.store.putString("socialBase", "http://127.0.0.1:18080/social")
        // A fresh random tag per run keeps the handles apart from accounts already on the server.
        // It also lets search find just this run's users.
        val tag = RelayCrypto.makeCode(8)
        val ann = "ann_$tag"; val bob = "bob_$tag"
        assertEquals(false to false, SocialApi.checkHandle("a!"))
        assertEquals(true to false, SocialApi.checkHandle(ann))
        val annToken = SocialApi.create(mapOf("handle" to ann, "name" to "Ann Lee", "bike" to "KX250"))["token"] as String
        // Creating a second account with a handle already taken is answered with status 409.
        assertEquals(409, err { SocialApi.create(mapOf("handle" to ann)) }.status)
        // From here every request acts as Ann, so the ride posted next belongs to her.
        SocialApi.token = annToken
        SocialApi.request("POST", "/v1/rides", mapOf("id" to "r1", "created" to 1_700_000_000_000, "kind" to "laps",
            "track" to "Broadford", "laps" to 6, "distanceM" to 9000.0, "topKmh" to 88.0, "seconds" to 900.0, "bestLap" to 71.25))
        // Switching the token to Bob's new account makes the following calls act as Bob.
        SocialApi.token = SocialApi.create(mapOf("handle" to bob, "name" to "Bob"))["token"] as String
        assertEquals(bob, SocialApi.me().handle)
        assertEquals(listOf("Ann Lee"), SocialApi.search(tag).filter { it.handle == ann }.map { it.name })
        assertEquals(true to 1, SocialApi.follow(ann, true))
        // Following your own handle is refused with status 400.
        assertEquals(400, err { SocialApi.follow(bob, true) }.status)
        val ride = SocialApi.feed().single()
        assertEquals(listOf(ann, "Broadford", 6, 71.25), listOf(ride.rider?.handle, ride.track, ride.laps, ride.bestLap))
        val p = SocialApi.profile(ann)
        assertTrue(p.isFollowing && p.rides!!.size == 1 && p.bike == "KX250")
        assertEquals(listOf(bob), SocialApi.list(ann, "followers").map { it.handle })
        // Unfollowing answers false and 0, and Ann's ride then drops out of Bob's feed.
        assertEquals(false to 0, SocialApi.follow(ann, false))
        assertTrue(SocialApi.feed().isEmpty())
        SocialApi.token = "expired"
        assertEquals(401, err { SocialApi.me() }.status)
        // Nothing listens on port 9 here: the post fails as a SocialError, not a raw I/O error.
        Db.store.putString("socialBase", "http://127.0.0.1:9/social")
        // A null status means no HTTP response came back at all.
        assertEquals(null, err { SocialApi.create(mapOf("handle" to "cy_$tag")) }.status)
    }
}
