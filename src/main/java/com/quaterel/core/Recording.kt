/*
 * Bundles a recording's id, start time, optional start line and fixes.
 */
package com.quaterel.core

data class Recording(
    val id: String,
    val startMs: Long,
    val line: StartLine?,
    val fixes: List<Fix>,
)
