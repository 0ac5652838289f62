/*
 * Checks three core rules with no UI: JumpDetector fed g readings every 0.05 s, the AccelTest
 * object's armed runs and kept bests fed one speed a second, and LapEngine's ride recording fed
 * fixes spaced in metres north.
 */
package com.quaterel.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Rules under the riding jobs: jump detection, acceleration runs and ride recording. */
class RidingRulesTest {
    @Before fun store() = Db.init(MemoryStore())

    @Test fun jumpsNeedSustainedFreefallAndFireOnlyAfterTheLandingWindow() {
        val jumps = ArrayList<Pair<Double, Double>>(); val peaks = ArrayList<Double>()
        val d = JumpDetector({ a, g -> jumps += a to g }, { peaks += it })
        var t = 0.0
        fun feed(g: Double, n: Int) = repeat(n) { t += 0.05; d.feed(g, t) }
        feed(0.1, 2); feed(1.0, 2)
        // Neither the 0.1 s dip above nor this 5.2 s one (104 × 0.05 s) yields a jump, as single()
        // below shows.
        feed(0.1, 104); feed(1.0, 2)
        feed(0.1, 6); feed(2.0, 1); feed(4.0, 1)
        assertTrue(jumps.isEmpty())
        feed(1.0, 10)
        // 0.3 s is the six low readings × 0.05 s; the second value is the 4.0 g landing peak.
        assertEquals(0.3, jumps.single().first, 1e-6)
        assertEquals(4.0, jumps.single().second, 0.0)
        assertEquals(listOf(0.1, 1.0, 2.0, 4.0), peaks)
    }

    @Test fun accelRunRestartsAfterASlowdownAndKeepsOnlyFasterBests() {
        var t = 0L
        fun run(vararg kmh: Int) = kmh.forEach { t += 1000; AccelTest.feed(it.toDouble(), t) }
        AccelTest.resetBests()
        run(0); AccelTest.arm()
        run(30, 1, 1, 1)
        assertEquals(AccelTest.Phase.WAITING_TO_STOP, AccelTest.phase)
        assertEquals("Speed dropped. Stop and try again.", AccelTest.message)
        run(0, 25, 50, 80)
        assertEquals(AccelTest.Phase.DONE, AccelTest.phase)
        // These fit a clock started where speed, linear between readings, passes 3 km/h: 0→25
        // crosses it at 0.12 s, so 0-50 is 2 − 0.12 = 1.88 s.
        assertEquals(listOf(1.88, 2.88), AccelTest.results.map { Math.round(it!! * 100) / 100.0 })
        AccelTest.arm()
        assertEquals(AccelTest.Phase.WAITING_TO_STOP, AccelTest.phase)
        run(0, 10, 20, 30, 40, 50, 60, 70, 80)
        assertEquals("0-80 km/h: 7.7 s", AccelTest.message)
        // This run's 0-50 would be 5 − 0.3 = 4.7 s, slower, so 1.88 stays.
        assertEquals(1.88, AccelTest.bests["0-50 km/h"]!!, 0.001)
    }

    @Test fun rideRecordingSkipsInaccurateFixesGpsJumpsAndLongGaps() {
        val e = LapEngine().apply { rideMode = true }
        var t = 1_000_000L
        fun fix(northM: Double, dtS: Int, acc: Double = 5.0) {
            t += dtS * 1000L; e.onFix(Fix(50.0 + northM / 111_195.0, 4.0, 10.0, acc, 0.0, t))
        }
        e.startSession(t)
        fix(0.0, 1); fix(30.0, 3)
        assertNull(e.snapshot(t))
        fix(60.0, 3); fix(500.0, 3, acc = 80.0)
        fix(90.0, 15)
        fix(600.0, 3)
        val s = e.stopSession(t)!!
        assertTrue(s.isRide && !e.running)
        // 90 m is the three 30 m steps, so neither the 80 m-accuracy fix nor the 510 m leap adds
        // distance.
        assertEquals(90.0, s.distanceM, 1.0)
        assertEquals(9.0, s.movingSeconds, 0.01)
    }
}
