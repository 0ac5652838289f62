package com.quaterel.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One-shot celebration: `fire` bumps `stamp` and sets `active`. */
object Confetti {
    /**
     * Incrementing stamp lets a repeat fire be seen even while active is already true.
     */
    var stamp by mutableIntStateOf(0)
    var active by mutableStateOf(false)
    fun fire() { stamp++; active = true }
}
