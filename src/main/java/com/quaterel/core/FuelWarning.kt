/*
 * Immutable record of one fuel alert: near-empty flag, minutes left, raise time.
 */
package com.quaterel.core

data class FuelWarning(
    val empty: Boolean,
    val minutes: Int,
    val timeMs: Long,
)
