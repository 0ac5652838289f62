package com.quaterel.core

/**
 * Voice-control seam for the platform speech recognizer.
 *
 * [listening] tells whether it is listening. [start]/[stop] toggle the recognizer.
 */
interface VoiceEngine {
    /**
     * Nothing in this interface sets it directly; only start and stop change it.
     */
    val listening: Boolean
    fun start()
    fun stop()
}
