/*
 * Speech, beep, haptic and siren outputs; stopSpeech does nothing unless overridden.
 */
package com.quaterel.core

interface Feedback {
    fun say(text: String)
    fun stopSpeech() {}
    fun beep(kind: String)
    fun haptic(kind: String)
    fun siren(on: Boolean)
}
