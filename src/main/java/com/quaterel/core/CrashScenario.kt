package com.quaterel.core

/** Scripted test runs of the crash detector. */
enum class CrashScenario { CRASH_AND_STOP, HIT_THEN_RIDE_ON, HIT_WHILE_PARKED }
