/*
 * Tests CrashMonitor's decisions on a clock that the test moves by hand. Clock.source reads now,
 * and run() advances it one second per step, optionally feeding a speed fix before each tick.
 * CrashHooks collects text bodies in texts instead of sending them, so the assertions read what
 * would have gone out. Each test starts from a fresh in-memory store with detection on, one
 * contact and the rider named Sam.
 */
package com.quaterel.core

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

/** The crash detector's decisions, on a hand-moved clock. */
class CrashRulesTest {
    /**
     * The starting instant in milliseconds; only its movement matters.
     */
    private var now = 1_700_000_000_000L
    private val texts = ArrayList<String>()
    private val m = CrashMonitor()

    @Before fun setUp() {
        Db.init(MemoryStore()); Clock.source = { now }
        Cfg.crashOn = true; Cfg.crashContacts = "0400111222"
        // The hooks report that texts may be sent, record each body, and report success.
        CrashHooks.canSendTexts = { true }; CrashHooks.sendText = { _, body -> texts += body; true }
        m.riderName = { "Sam" }
    }

    /**
     * Each step adds 1000 ms, feeds a fix first when a speed is given, then ticks. Speeds are in
     * m/s; 13.3 m/s is about 48 km/h.
     */
    private fun run(secs: Int, speed: Double? = null) = repeat(secs) { now += 1000; speed?.let { m.fix(it, -37.8, 145.0) }; m.tick() }

    @Test fun onlyAHardHitWhileRidingOrASlowFallStartsACheck() {
        // At speed 0 a 12 g hit is only logged as ignored.
        m.fix(0.0, -37.8, 145.0); m.impact(12.0)
        assertTrue(m.log[0].text.startsWith("Hit of 12.0 g ignored: you weren't riding"))
        // A 5 g hit at 12.5 m/s starts nothing, so the monitor stays Idle.
        m.fix(12.5, -37.8, 145.0); m.impact(5.0)
        assertEquals("Idle", m.statusText)
        // While paused a hard hit is ignored; six seconds at 6 m/s count as riding off and clear
        // the pause.
        m.pauseUntilRide(); m.impact(12.0)
        assertEquals("Paused until you ride off", m.statusText)
        run(6, 6.0)
        assertFalse(Cfg.crashPausedUntilRide)
        // After four slow seconds at 1.5 m/s, even a 5 g hit starts a check.
        run(4, 1.5); m.impact(5.0)
        assertEquals("Hit detected. Waiting for the phone to stop moving", m.statusText)
    }

    @Test fun ridingOnDropsTheCheckAndStillnessSendsTheAlert() {
        EmergencyInfo.allergies = "penicillin\nbees."
        m.fix(13.3, -37.8, 145.0); m.impact(11.0)
        run(20, 13.3)
        // 13.3 m/s × 3.6 = 47.9, reported as 48 km/h.
        assertTrue(m.log[0].text.startsWith("No alert: you were back up to 48 km/h"))
        // With no fixes after the hit, 6 s brings the prompt and 5 more raise the alert. The next
        // 30 s send the text.
        m.impact(11.0); run(6)
        assertTrue(m.promptActive && !m.alertActive)
        run(5)
        assertTrue(m.alertActive)
        run(30)
        val body = texts.single()
        for (s in listOf("No response from Sam.", "about 50 km/h", "Impact: hard, about 11 g", "Medical info: Allergies: penicillin, bees.",
            "Location: https://maps.google.com/?q=-37.8,145.0")) assertTrue(s, body.contains(s))
        assertEquals("Sent the text to 1 contact.", m.resultText)
        m.cancel()
        // Cancelling after the alert has gone out sends a false alarm text without the map link.
        assertTrue(texts[1].startsWith("False alarm from QuateRel") && !texts[1].contains("maps"))
    }

    @Test fun switchingOffEndsARunningCheckWithoutAnAlert() {
        m.fix(13.3, -37.8, 145.0); m.impact(11.0); run(6)
        assertTrue(m.promptActive)
        // Switching off during the prompt ends the check, and a further minute sends nothing.
        m.enabled = false; run(60)
        assertFalse(m.promptActive || m.alertActive)
        assertTrue(texts.isEmpty())
    }

    @Test fun checkInsTestRunsAndMissingContactsOrPermission() {
        // Lap time 260 s shows as 4:20 and the usual lap of 100 s as 1:40.
        m.lapStatus = { LapStatus(260.0, 100.0, 500.0) }
        run(2)
        assertEquals("No lap completed for 4:20 (usual lap 1:40).", m.promptReason)
        // Leaving the lap prompt unanswered for 61 s sends the check-in text.
        run(61)
        assertTrue(texts.single().contains("No response from Sam at") && texts.single().endsWith("No lap completed for 4:20 (usual lap 1:40)."))
        m.cancel(); m.lapStatus = null
        m.skipToAlert(true); run(30)
        assertTrue(m.resultText.startsWith("TEST RUN: nothing was sent"))
        // The two texts are the check-in and the false alarm sent by cancel; the test run added
        // none.
        assertEquals(2, texts.size)
        // With no contact set, a test run reports that nobody was notified.
        m.cancel(); Cfg.crashContacts = ""; m.sendTest()
        assertEquals("No contact number or backup topic is set, so nobody was notified.", m.resultText)
        // With texting not allowed, the test run reports that the text was not sent.
        Cfg.crashContacts = "0400111222"; CrashHooks.canSendTexts = { false }; m.sendTest()
        assertTrue(m.resultText.startsWith("Text not sent"))
    }
}
