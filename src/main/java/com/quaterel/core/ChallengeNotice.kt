package com.quaterel.core

/**
 * A rider/group CHALLENGE inbox item: who sent it, the time to beat on which track,
 * when it arrived, its kind and, optionally, the time achieved.
 */
data class ChallengeNotice(
    val fromId: String,
    val name: String,
    val seconds: Double,
    val track: String,
    val timeMs: Long,
    val kind: String,
    val achieved: Double? = null,

)
