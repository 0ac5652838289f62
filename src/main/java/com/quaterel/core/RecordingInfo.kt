/*
 * Summarizes a recording and converts it to and from short JSON keys.
 */
package com.quaterel.core

data class RecordingInfo(val id: String, val startMs: Long, val seconds: Double, val fixCount: Int) {
    fun toJson(): Map<String, Any?> = jsonOf(
        "id" to id, "d" to startMs, "s" to seconds, "n" to fixCount,
    )

    companion object {
        fun fromJson(m: Map<String, Any?>): RecordingInfo? {
            // Only a missing id rejects the entry; the other absent fields default to zero.
            val id = str(m, "id") ?: return null
            return RecordingInfo(id, lng(m, "d") ?: 0, dbl(m, "s") ?: 0.0, int(m, "n") ?: 0)
        }
    }
}
