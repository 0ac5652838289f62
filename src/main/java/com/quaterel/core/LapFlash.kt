package com.quaterel.core

/** One finished lap: its number, time, best-lap flag, optional delta and timestamp. */
data class LapFlash(
    val number: Int,
    val seconds: Double,
    val best: Boolean,
    val delta: Double?,
    val atMs: Long,
)
