package com.quaterel.core

/** One line of the crash decision log. */
data class CrashLogEntry(val timeMs: Long, val text: String)
