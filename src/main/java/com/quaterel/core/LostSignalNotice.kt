package com.quaterel.core

/**
 * A notice that a rider lost signal: the rider's id and name and the time of the notice.
 */
data class LostSignalNotice(
    val id: String,
    val name: String,
    val timeMs: Long,
)
