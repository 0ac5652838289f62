/*
 * Tests LapEngine with fixes placed in metres around a start line at -37.8, 145.0, and also checks
 * MotoRace's phases. fix() turns x metres east and y metres north into degrees and moves the
 * shared clock t forward by dt, one second unless given. Every LapEngine test therefore builds its
 * timeline from the order of its fix calls.
 */
package com.quaterel.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import kotlin.math.cos

class LapRulesTest {
    @Before fun store() { Db.init(MemoryStore()) }

    private var t = 0L
    /**
     * A degree of latitude is 111 320 m; a degree of longitude is that distance shrunk by the
     * cosine of the latitude.
     */
    private fun fix(x: Double, y: Double, dt: Long = 1000) =
        Fix(-37.8 + y / 111_320.0, 145.0 + x / (111_320.0 * cos(Math.toRadians(-37.8))), 10.0, 5.0, 50.0, (t + dt).also { t = it })
    private fun engine(l: LapEngine.Listener? = null) = LapEngine(l).apply {
        minLapSeconds = 45.0; line = StartLine(-37.8, 145.0, 0.0, 15.0)
    }

    @Test
    fun onlyForwardCrossingsInsideTheLineAfterTheMinimumLapCount() {
        val e = engine()
        // Going south across the line at x = 0 and north across it at x = 30 both leave timing
        // off.
        for (p in listOf(0.0 to 5.0, 0.0 to -5.0, 30.0 to -5.0, 30.0 to 5.0)) e.onFix(fix(p.first, p.second))
        assertFalse(e.timing)
        // A northward crossing at x = 0 arms the timer, midway between the fixes at 5000 and 6000
        // ms.
        e.onFix(fix(0.0, -5.0)); e.onFix(fix(0.0, 5.0))
        assertTrue(e.timing)
        // This crossing comes only 16 s after arming, under the 45 s minimum, so no lap is
        // recorded.
        e.onFix(fix(0.0, -5.0, 15_000)); e.onFix(fix(0.0, 5.0))
        assertEquals(0, e.laps.size)
        // The crossing at 75 500 ms, minus 5500 ms, gives a 70 s lap.
        e.onFix(fix(0.0, -5.0, 53_000)); e.onFix(fix(0.0, 5.0))
        assertEquals(70.0, e.laps.single().seconds, 0.01); assertEquals(70.0, e.bestLap!!, 0.01)
        // From line to line: 5 m after the arming crossing, three 10 m legs, 5 m up to the line.
        assertEquals(40.0, e.laps.single().distanceM, 0.5)
        // 59.996 rounds up to a whole minute and carries into the minutes.
        assertEquals("1:00.00", fmtLap(59.996))
    }

    @Test
    fun aCutLapIsFlaggedAndDroppedUntilTheRiderKeepsIt() {
        var notice: ShortLapNotice? = null
        val e = engine(object : LapEngine.Listener { override fun onShortLap(n: ShortLapNotice) { notice = n } })
        // A 700 m loop (three times), then one cut short to 500 m.
        fun loop(top: Double) {
            // At one fix per 10 m per second, a loop with top 200 is 700 m in 70 s, and with top
            // 100 it is 500 m in 50 s.
            for (y in 1..(top / 10).toInt()) e.onFix(fix(0.0, y * 10.0))
            for (x in 1..10) e.onFix(fix(x * 10.0, top))
            for (y in 1..((top + 50) / 10).toInt()) e.onFix(fix(100.0, top - y * 10.0))
            for (x in 1..10) e.onFix(fix(100.0 - x * 10.0, -50.0))
            for (y in 1..5) e.onFix(fix(0.0, -50.0 + y * 10.0))
        }
        // This crossing arms the timer before the loops.
        e.onFix(fix(0.0, -10.0)); e.onFix(fix(0.0, 0.0))
        repeat(3) { loop(200.0) }
        loop(100.0)
        val cut = e.laps.last()
        // The short fourth lap is flagged and dropped, and the notice numbers it 3, the same
        // number keepFlaggedLap takes.
        assertTrue(cut.flagged && cut.dropped && !cut.best); assertEquals(3, notice!!.lap)
        assertEquals(70.0, e.bestLap!!, 0.01)
        e.keepFlaggedLap(3)
        // Keeping the lap makes its 50 s the best lap and clears the notice.
        assertEquals(50.0, e.bestLap!!, 0.01); assertTrue(e.laps.last().best); assertNull(e.shortLapNotice)
    }

    @Test
    fun aMotoRunsItsTimeThenTheExtraLapsToTheFlag() {
        // The moto runs for five minutes plus one extra lap.
        MotoRace.on = true; MotoRace.minutes = 5; MotoRace.extraLaps = 1
        MotoRace.crossedLine(0, 0, emptyList())
        assertEquals(MotoRace.Phase.RUNNING, MotoRace.phase)
        MotoRace.crossedLine(250_000, 4, listOf(62.0, 61.0, 63.0, 64.0))
        assertEquals(MotoRace.Phase.RUNNING, MotoRace.phase)
        // 310 s is past the 300 s limit, so this crossing switches the phase to laps to go.
        MotoRace.crossedLine(310_000, 5, listOf(62.0, 61.0, 63.0, 64.0, 60.0))
        assertEquals(MotoRace.Phase.LAPS_TO_GO, MotoRace.phase)
        MotoRace.crossedLine(370_000, 6, listOf(62.0, 61.0, 63.0, 64.0, 60.0, 59.5))
        assertEquals(MotoRace.Phase.FINISHED, MotoRace.phase)
        // The result counts six laps, and its best is the smallest time in the list, 59.5.
        MotoRace.result!!.let { assertEquals(6, it.laps); assertEquals(59.5, it.best!!, 0.0) }
    }
}
