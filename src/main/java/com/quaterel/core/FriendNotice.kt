package com.quaterel.core

/** A notice about a friend, with the time it was raised. */
data class FriendNotice(val name: String, val timeMs: Long)
