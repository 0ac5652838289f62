/*
 * Holds the app's root composable as a reusable lambda value.
 */
package com.quaterel.app

import androidx.compose.runtime.Composable

import com.quaterel.ui.QuateRelRoot

internal val rootContent: @Composable () -> Unit = { QuateRelRoot() }
