package com.quaterel.core

/**
 * A warning: its id, hazard codes, the devices that should see it, and its message.
 */
class WarnInfo(
    val id: String,
    val codes: Set<String>,
    val devices: Set<String>,
    val message: String,
)
