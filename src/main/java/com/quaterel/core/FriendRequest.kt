package com.quaterel.core

/** An inbound friend request. */
data class FriendRequest(val code: String, val name: String, val nid: String, val timeMs: Long)
