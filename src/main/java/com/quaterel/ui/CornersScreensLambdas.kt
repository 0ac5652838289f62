/*
 * Four fixed notes for the corners screens, each a Note with one message; nothing here decides
 * which one shows.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val cornersSessionDeleted: @Composable ColumnScope.() -> Unit = {
    Note("This session was deleted.")
}

/**
 * The version named in this text is message only; no check here reads it.
 */
internal val cornersNoLapPaths: @Composable ColumnScope.() -> Unit = {
    Note("This session has no saved lap paths, so corners can't be found. Laps ridden in v1.8 or later have them.")
}

internal val cornersPathTooShort: @Composable ColumnScope.() -> Unit = {
    Note("This lap's path is too short or too rough to find corners.")
}

internal val cornersNoneFound: @Composable ColumnScope.() -> Unit = {
    Note("No clear corners found on this lap.")
}
