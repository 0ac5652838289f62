package com.quaterel.core

// A friend's text message: sender, text and time in ms.
data class FriendTextNotice(val from: String, val text: String, val timeMs: Long)
