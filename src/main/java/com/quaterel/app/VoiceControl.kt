/*
 * Runs the platform speech recognizer in a loop. start posts listen to the main thread, each
 * result or error schedules another round through again, and stop clears pending posts and
 * destroys the recognizer. listening is the only switch, and each step checks it, so a stop
 * between rounds ends the loop. One SpeechRecognizer is created lazily and reused across rounds.
 */
package com.quaterel.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.quaterel.core.VoiceEngine

/** Keeps the platform speech recognizer listening and hands each heard phrase to [onHeard]. */
class VoiceControl(context: Context, private val onHeard: (String) -> Unit) : VoiceEngine, RecognitionListener {
    private val app = context.applicationContext
    /**
     * SpeechRecognizer must be used from the main thread, so each call to it runs through this
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private var rec: SpeechRecognizer? = null
    @Volatile override var listening = false
        private set

    override fun start() {
        listening = true
        main.post { listen() }
    }

    override fun stop() {
        listening = false
        // Pending restarts are dropped before the destroy is posted, so no listen runs after stop.
        main.removeCallbacksAndMessages(null)
        main.post { rec?.destroy(); rec = null }
    }

    private fun listen() {
        if (!listening) return
        // With no recognizer available on the device, the loop ends.
        if (!SpeechRecognizer.isRecognitionAvailable(app)) { listening = false; return }
        val r = rec ?: SpeechRecognizer.createSpeechRecognizer(app).also { it.setRecognitionListener(this); rec = it }
        try {
            r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3))
        } catch (_: Exception) { again(2000) }
    }

    // Each recognition ends after one phrase or a timeout, so listening is restarted while on.
    private fun again(ms: Long) { if (listening) main.postDelayed({ listen() }, ms) }

    override fun onResults(results: Bundle?) {
        // Only the top of up to three candidates is passed on, and only if listening is still on.
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { if (listening) onHeard(it) }
        again(250)
    }

    override fun onError(error: Int) {
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) { listening = false; return }
        // Busy and client errors retry after 1.5 s, and any other error after 0.4 s. A permission
        // error ends the loop until start is called again.
        again(if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || error == SpeechRecognizer.ERROR_CLIENT) 1500 else 400)
    }

    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
