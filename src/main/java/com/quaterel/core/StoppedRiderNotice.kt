/*
 * Immutable value of id, name, seconds, optional distance and millisecond time.
 */
package com.quaterel.core

data class StoppedRiderNotice(
    val id: String,
    val name: String,
    val seconds: Double,
    val distance: Double?,
    val timeMs: Long,
)
