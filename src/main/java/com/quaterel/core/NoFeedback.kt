package com.quaterel.core

/** Feedback that does nothing: no speech, tones, buzz or siren. */
object NoFeedback : Feedback {
    /**
     * Every call returns at once with no effect, whatever its argument.
     */
    override fun say(text: String) {}
    override fun beep(kind: String) {}
    override fun haptic(kind: String) {}
    override fun siren(on: Boolean) {}
}
