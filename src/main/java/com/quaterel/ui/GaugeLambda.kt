/*
 * Declares a Float-taking composable whose body emits no UI.
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable

val gaugeLambda: @Composable (Float) -> Unit
    get() = { }
