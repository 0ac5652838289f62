package com.quaterel.core

/**
 * Process-wide voice wiring: [engine] is the recognizer, if one is set, and
 * [permitted] reports whether the microphone may be used (false by default).
 */
object VoiceLink {
    /**
     * Volatile so a value written on one thread is seen by the others.
     */
    @Volatile var engine: VoiceEngine? = null
    /**
     * Microphone use is denied until this lambda is replaced.
     */
    @Volatile var permitted: () -> Boolean = { false }
}
