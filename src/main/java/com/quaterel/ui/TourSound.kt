package com.quaterel.ui

import com.quaterel.core.Core
import com.quaterel.core.Fx

/** Timer sounds for the tour. */
object TourSound {
    /** Three ticks, 800ms apart, then a "go" beep. */
    fun countdown() {
        for (i in 0 until 3) Core.later(i * 800L) { Fx.beep("tick") }
        // Ticks fire at 0, 800 and 1600ms, so "go" comes one gap later.
        Core.later(2400L) { Fx.beep("go") }
    }

    fun go() {
        Fx.beep("go")
    }
}
