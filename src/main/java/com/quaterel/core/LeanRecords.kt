package com.quaterel.core

/**
 * The rider's lean and wheelie records: maximum lean per side, wheelie count and wheelie bests.
 * Persisted under [KEY].
 */
class LeanRecords(
    var maxLeft: Double = 0.0,
    var maxRight: Double = 0.0,
    var wheelies: Int = 0,
    var longestWheelie: Double = 0.0,

    // Best wheelie angle and longest wheelie distance.
    var bestWheelieDeg: Double = 0.0,
    var longestWheelieM: Double = 0.0,
) {
    fun toJson() = jsonOf("l" to maxLeft, "r" to maxRight, "w" to wheelies, "lw" to longestWheelie, "wd" to bestWheelieDeg, "wm" to longestWheelieM)

    companion object {
        const val KEY = "leanRecordsV1"
        fun load(): LeanRecords {
            // A missing key or unparsable JSON gives fresh zeroed records instead of failing.
            val s = Db.store.getString(KEY) ?: return LeanRecords()
            val m = (Json.parseOrNull(s) as? Map<*, *>) ?: return LeanRecords()
            fun d(k: String) = (m[k] as? Number)?.toDouble() ?: 0.0
            // Missing or non-numeric fields read as 0.0, and the wheelie count is truncated back
            // to Int.
            return LeanRecords(d("l"), d("r"), d("w").toInt(), d("lw"), d("wd"), d("wm"))
        }
    }
}
