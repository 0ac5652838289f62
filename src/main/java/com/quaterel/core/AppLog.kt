package com.quaterel.core

/** Rolling in-app log for on-device debugging, capped at 300 lines. */
object AppLog {
    private val lines = ArrayList<String>()
    @Synchronized fun log(tag: String, text: String) {
        // Timestamp is whole seconds.
        lines.add("${Clock.now() / 1000} [$tag] $text")
        // The oldest lines are dropped first.
        while (lines.size > 300) lines.removeAt(0)
    }
    @Synchronized fun all(): List<String> = lines.toList()
    @Synchronized fun clear() = lines.clear()
}
