package com.quaterel.core

/**
 * A lap that came out too short. [lap] is the number of the short lap; [shortByM] how far (m) it fell
 * short; [skippedM] the skipped length (m); [autoDropped] whether it was discarded automatically;
 * [timeMs] when it happened.
 */
data class ShortLapNotice(
    val lap: Int,
    val shortByM: Double,
    val skippedM: Double,
    val autoDropped: Boolean,
    val timeMs: Long,
)
