/*
 * Forwards feedback to a swappable Feedback, NoFeedback by default. Only speech is gated by
 * voiceOn, and both fields are volatile.
 */
package com.quaterel.core

object Fx : Feedback {
    @Volatile
    var impl: Feedback = NoFeedback
    @Volatile
    var voiceOn: Boolean = true

    override fun say(text: String) {
        if (voiceOn) {
            impl.say(text)
        }
    }

    override fun haptic(kind: String) = impl.haptic(kind)
    override fun siren(on: Boolean) = impl.siren(on)
    override fun beep(kind: String) = impl.beep(kind)
    override fun stopSpeech() = impl.stopSpeech()
}
