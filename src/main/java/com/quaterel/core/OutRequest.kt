/*
 * Pairs a code string with a time in milliseconds, compared by value.
 */
package com.quaterel.core

data class OutRequest(val code: String, val timeMs: Long)
