/*
 * Immutable holder of ban details: code and device sets, reason, until value, full flag.
 */
package com.quaterel.core

class BanInfo(
    val codes: Set<String>,
    val devices: Set<String>,
    val reason: String,
    val until: Long,
    val full: Boolean,
)
