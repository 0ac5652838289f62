package com.quaterel.core

/** A friend's invite to join their rider group: who, the group code and time in ms. */
data class InviteNotice(val name: String, val code: String, val timeMs: Long)
