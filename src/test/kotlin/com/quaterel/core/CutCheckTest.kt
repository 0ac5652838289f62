package com.quaterel.core

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class CutCheckTest {
    // A straight lap north along a meridian: n fixes over `len` metres.
    private fun lap(len: Double, n: Int = 20) = List(n) { i ->
        val d = len * i / (n - 1)
        LapPoint(d, d / 20.0, -37.0 + d / 111_320.0, 145.0, 72.0)
    }

    @Test
    fun aShortLapIsFlaggedAndAFullOneIsNot() {
        val others = listOf(lap(400.0), lap(410.0), lap(420.0))
        assertNull(CutCheck.check(lap(415.0), others, 1))
        // 410 median, 360 is 50 m short: over 7 % at level 1.
        assertNotNull(CutCheck.check(lap(360.0), others, 1))
        // Too few other laps: no verdict at all.
        assertNull(CutCheck.check(lap(100.0), others.take(1), 1))
    }
}
