/*
 * Data record for one convoy member: id, name, optional color and role, kmh, away, and isMe.
 */
package com.quaterel.core

data class ConvoyEntry(
    val id: String,
    val name: String,
    val color: String?,
    val role: String?,
    val kmh: Double,
    val away: Double?,
    val isMe: Boolean,
)
