package com.quaterel.core

// where a friend is, from presence
data class FriendLive(
    val state: String,   // e.g. "offline" or "riding"
    val timeMs: Long,
    val crash: Boolean? = null
) {
    /**
     * Also offline once the last update is 150 s old or more.
     */
    val isOnline: Boolean
        get() = state != "offline" && Clock.now() - timeMs < 150_000L

    val isRiding: Boolean get() = isOnline && state == "riding"
}
