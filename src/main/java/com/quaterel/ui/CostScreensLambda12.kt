/*
 * Runs onDone only when a value is present, so a null value leaves everything unchanged.
 */
package com.quaterel.ui

import androidx.compose.runtime.MutableState

private fun costScreensLambda(value: Double?, onDone: () -> Unit, amount: MutableState<String>, category: MutableState<String>, dateMs: MutableState<Long>): Unit {
    if (value != null) {
        onDone()
    }
}
