package com.quaterel.core

/** Crash detection paused until the rider next rides off. */
object CrashPause {
    val pausedUntilRide: Boolean get() = Cfg.crashPausedUntilRide
}
