package com.quaterel.core

/**
 * A pin shared with this rider: [name] is the pin's name, [kind] its kind, [timeMs] when it arrived.
 */
data class SharedPinNotice(val name: String, val kind: String, val timeMs: Long)
