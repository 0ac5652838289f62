/*
 * Turns a received flag into title, subtitle and speech text. "clear", "slow" and "stopped" get
 * their own wording, and any other value falls to the hazard wording.
 */
package com.quaterel.core

/** A flag raised by another rider. */
data class IncomingFlag(val name: String, val flag: String, val distance: Double?, val timeMs: Long) {
    val title: String
        get() = when (flag) { "clear" -> "TRACK CLEAR"; "slow" -> "SLOW DOWN"; "stopped" -> "RIDER STOPPED ON TRACK"; else -> "HAZARD AHEAD" }
    val subtitle: String
        get() {
            val who = name.ifEmpty { "A rider" }
            // Without a distance the subtitle is just the name, and an empty name reads "A rider".
            return distance?.let { "$who, about ${Units.dist(it)} away" } ?: who
        }
    val speech: String
        get() = when (flag) { "clear" -> "Track clear."; "slow" -> "Slow down."; "stopped" -> "Rider stopped on the track."; else -> "Hazard ahead. Slow down." }
    val isClear: Boolean get() = flag == "clear"
}
