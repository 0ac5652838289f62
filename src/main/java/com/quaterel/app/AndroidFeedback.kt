/*
 * Implements the Feedback interface on Android through three channels: speech via TextToSpeech,
 * vibration via the system vibrator, and sound via AudioTrack objects filled with synthesized PCM
 * samples. Speech requested before the engine finishes initializing waits in a small pending list
 * that the init callback flushes. Voice language and rate from VoiceCfg are reapplied only when
 * they change, just before speaking. Tone tracks are built on first use and cached: the looping
 * siren in one field, the short beeps in a map keyed by kind.
 */
package com.quaterel.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.Ringtone
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech

import com.quaterel.core.Feedback
import com.quaterel.core.VoiceCfg

import java.util.Locale

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tanh

/** Native TTS + haptics + generated PCM tones. */
class AndroidFeedback(context: Context) : Feedback {
    private val app = context.applicationContext
    /**
     * From API 31 the vibrator comes from VibratorManager, and older versions use the deprecated
     * service; a null result makes haptic do nothing.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION") (app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
    }

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private val pending = mutableListOf<String>()
    /**
     * The "?" placeholders make the first applyVoice call apply both settings unless the config
     * itself holds "?".
     */
    private var appliedLang = "?"
    private var appliedRate = "?"

    private var siren: Ringtone? = null
    private var sirenTrack: AudioTrack? = null
    private var tone: ToneGenerator? = null
    private val beepTracks = HashMap<String, AudioTrack>()

    init {
        tts = TextToSpeech(app) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.getDefault()
                ttsReady = true
                // The queue is flushed in arrival order under the same lock that say uses; a
                // failed status leaves ttsReady false, so say keeps queuing.
                synchronized(pending) { pending.forEach { tts?.speak(it, TextToSpeech.QUEUE_ADD, null, "dl") }; pending.clear() }
            }
        }
    }

    /** Applies the configured voice language and rate when they changed since the last call. */
    private fun applyVoice() {
        val t = tts ?: return
        val lang = VoiceCfg.lang
        if (lang != appliedLang) {
            appliedLang = lang
            // An empty tag means the system locale; appliedLang is updated even when the fallback
            // below is taken, so an unsupported tag is not retried until the config changes.
            val result = t.setLanguage(if (lang.isEmpty()) Locale.getDefault() else Locale.forLanguageTag(lang))
            if (result == TextToSpeech.LANG_NOT_SUPPORTED || result == TextToSpeech.LANG_MISSING_DATA) {
                t.language = Locale.getDefault()
            }
        }
        val rate = VoiceCfg.rate
        if (rate != appliedRate) {
            appliedRate = rate
            t.setSpeechRate(
                when (rate) {
                    "slow" -> 0.82f
                    "fast" -> 1.25f
                    else -> 1.0f
                }
            )
        }
    }

    /** Available TTS languages as (language tag, display name), one per tag, sorted by name. */
    fun languages(): List<Pair<String, String>> {
        // A missing engine or any exception here yields an empty list.
        val set = try { tts?.availableLanguages } catch (_: Exception) { null } ?: return emptyList()
        return set.map { it.toLanguageTag() to it.getDisplayName(Locale.getDefault()) }
            .distinctBy { it.first }
            .sortedBy { it.second }
    }

    override fun say(text: String) {
        if (ttsReady) applyVoice()
        // Before the engine is ready, at most five texts are kept, and later ones are dropped.
        if (!ttsReady) { synchronized(pending) { if (pending.size < 5) pending += text }; return }
        // QUEUE_ADD appends to speech already playing instead of interrupting it.
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "dl")
    }

    override fun stopSpeech() { synchronized(pending) { pending.clear() }; tts?.stop() }

    override fun haptic(kind: String) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        // Waveform arrays alternate off and on durations in milliseconds, starting with a 0 ms
        // delay, and -1 disables repeating; "error", for example, gives three 300 ms pulses with
        // 120 ms gaps.
        val effect = when (kind) {
            "success" -> VibrationEffect.createWaveform(longArrayOf(0, 40, 60, 40), -1)
            "medium" -> VibrationEffect.createOneShot(25, 200)
            "error" -> VibrationEffect.createWaveform(longArrayOf(0, 300, 120, 300, 120, 300), -1)
            "light" -> VibrationEffect.createOneShot(12, 120)
            else -> VibrationEffect.createWaveform(longArrayOf(0, 120, 80, 120), -1)
        }
        v.vibrate(effect)
    }

    /** Static 16-bit mono 44.1 kHz track holding [samples], or null if it can't be created. */
    private fun pcmTrack(samples: ShortArray, loop: Boolean, alarm: Boolean): AudioTrack? = try {
        val attributes = AudioAttributes.Builder()
            .setUsage(if (alarm) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val format = AudioFormat.Builder()
            .setSampleRate(44100)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        // The buffer size is in bytes, so 16-bit samples need two bytes each; in static mode the
        // data is written once and replayed, and a loop count of -1 repeats it without end.
        AudioTrack(attributes, format, samples.size * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE).apply {
            write(samples, 0, samples.size)
            if (loop) setLoopPoints(0, samples.size, -1)
        }
    } catch (_: Exception) {
        null
    }

    /** 1.2 s soft-clipped sweep 700 → 1300 → 700 Hz, meant to loop. */
    private fun sirenSamples(): ShortArray {
        val rate = 44100.0
        val n = (1.2 * rate).toInt()
        val out = ShortArray(n)
        var phase = 0.0
        for (i in 0 until n) {
            // The frequency follows a triangle: 700 Hz at i = 0, 1300 Hz at i = n/2 (26460 of
            // 52920), falling back toward 700; accumulating phase keeps the wave continuous as the
            // pitch changes.
            phase += (700 + 600 * (1 - abs(2 * (i.toDouble() / n) - 1))) * (2 * PI) / rate
            // tanh(3·sin) flattens the peaks toward ±1, so the scaled value stays inside the Short
            // range.
            out[i] = (tanh(3 * sin(phase)) * 30000).toInt().toShort()
        }
        return out
    }

    /** Notes of a beep as (frequency in Hz, duration in s); frequency 0 is silence. */
    private fun notes(kind: String): List<Pair<Double, Double>> = when (kind) {
        "ping" -> listOf(988.0 to 0.12, 0.0 to 0.06, 1319.0 to 0.18)
        "go" -> listOf(1320.0 to 0.7)
        "unlock" -> listOf(784.0 to 0.1, 988.0 to 0.1, 1319.0 to 0.22)
        else -> listOf(880.0 to 0.16)
    }

    private fun beepSamples(kind: String): ShortArray {
        val out = ArrayList<Short>()
        for ((freq, duration) in notes(kind)) {
            val rate = 44100.0
            // For example, the 0.12 s first note of "ping" takes 5292 samples.
            val n = (duration * rate).toInt()
            for (i in 0 until n) {
                if (freq == 0.0) {
                    out.add(0)
                } else {
                    val t = i.toDouble()
                    // short fade-in and fade-out against clicks
                    val envelope = min(1.0, min(t / 300.0, (n - i) / 600.0))
                    // The peak amplitude is 0.85 × 30000 = 25500.
                    out.add((sin(2 * PI * freq * (t / rate)) * 0.85 * max(envelope, 0.0) * 30000).toInt().toShort())
                }
            }
        }
        return out.toShortArray()
    }

    override fun siren(on: Boolean) {
        if (on) {
            // A siren that is already playing is left running rather than restarted.
            if (sirenTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) return
            val track = sirenTrack
                ?: pcmTrack(sirenSamples(), loop = true, alarm = true)?.also { sirenTrack = it }
                ?: return
            try {
                track.setVolume(1.0f)
                track.play()
            } catch (_: Exception) { }
        } else {
            // Stop errors are ignored; the track is then released and cleared, so the next
            // siren(true) regenerates it.
            try { sirenTrack?.stop() } catch (_: Exception) { }
            sirenTrack?.release()
            sirenTrack = null
        }
    }

    override fun beep(kind: String) {
        // Unknown kinds collapse into "tick", which notes() maps to its default 880 Hz note, so
        // they all share one cached track.
        val key = if (kind == "unlock" || kind == "go" || kind == "ping") kind else "tick"
        val track = beepTracks[key]
            ?: pcmTrack(beepSamples(key), loop = false, alarm = false)?.also { beepTracks[key] = it }
            ?: return
        try {
            // A static track must be stopped and reloaded to replay from the start; stopping first
            // also cuts off a beep that is still sounding.
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) track.stop()
            track.reloadStaticData()
            track.play()
        } catch (_: Exception) { }
    }

    /**
     * Stops and frees the siren through siren(false), then releases each cached beep track and
     * shuts down speech.
     */
    fun shutdown() {
        siren(false)
        beepTracks.values.forEach { it.release() }
        tts?.shutdown()
        tone?.release()
    }
}
