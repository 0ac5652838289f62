package com.quaterel.core

/** g and speed around a hard hit; sample t is seconds from the hit. */
data class CrashReplay(val id: String, val dateMs: Long, val peakG: Double, val hitKmh: Double, val samples: List<GSample>) {
    fun toJson(): Map<String, Any?> =
        jsonOf("id" to id, "d" to dateMs, "g" to peakG, "kmh" to hitKmh, "s" to samples.map { it.toJson() })

    companion object {
        fun fromJson(m: Map<String, Any?>): CrashReplay? {
            val id = str(m, "id") ?: return null
            return CrashReplay(id, lng(m, "d") ?: 0L, dbl(m, "g") ?: 0.0, dbl(m, "kmh") ?: 0.0,
                (m["s"] as? List<*>)?.mapNotNull { GSample.fromJson(it) } ?: emptyList())
        }
    }
}
