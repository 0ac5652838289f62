package com.quaterel.ui

/** A named report target with an optional message and context. */
class ReportTarget(
    val name: String, val code: String,
    val message: String? = null, val context: String? = null
)
