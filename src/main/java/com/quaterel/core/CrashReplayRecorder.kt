package com.quaterel.core

/**
 * Keeps the last 30 s of g (peak per 0.1 s) and speed. A hit saves those and the 20 s after it
 * as a replay.
 */
class CrashReplayRecorder {
    private val buf = ArrayDeque<GSample>() // t = absolute time in s
    private var binStart = 0L
    private var binG = 0.0
    private var hitAt: Long? = null
    private var hitPeak = 0.0
    private var hitKmh = 0.0

    @Synchronized fun feed(g: Double, kmh: Double) {
        val now = Clock.now()
        if (now - binStart < 100) { binG = maxOf(binG, g); return }
        if (binStart > 0) buf.addLast(GSample(binStart / 1000.0, binG, kmh))
        binStart = now; binG = g
        val cutoff = (hitAt ?: now) - 30_000
        while (buf.isNotEmpty() && buf.first().t * 1000 < cutoff) buf.removeFirst()
        val h = hitAt
        if (h != null && now - h >= 20_000) save()
    }

    /** A hard hit of peak g; a second one before saving only raises the peak. */
    @Synchronized fun hit(peak: Double) {
        val now = Clock.now()
        if (hitAt != null) { hitPeak = maxOf(hitPeak, peak); return }
        hitAt = now; hitPeak = peak
        hitKmh = buf.filter { now - it.t * 1000 <= 3000 }.maxOfOrNull { it.kmh } ?: 0.0
    }

    /** Saves a pending replay now, with what has been recorded so far. */
    @Synchronized fun flush() = save()

    private fun save() {
        val h = hitAt ?: return
        hitAt = null
        val samples = buf.map { GSample(Math.round((it.t * 1000 - h) / 100.0) / 10.0, Math.round(it.g * 100) / 100.0, Math.round(it.kmh * 10) / 10.0) }
        CrashReplayStore.add(CrashReplay(RelayCrypto.makeCode(8), h, Math.round(hitPeak * 100) / 100.0, Math.round(hitKmh * 10) / 10.0, samples))
    }
}
