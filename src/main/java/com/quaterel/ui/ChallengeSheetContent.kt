/*
 * Lays out the challenge sheet: a lap-time stepper row above an optional track field, both writing
 * state the caller owns.
 */
package com.quaterel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ChallengeSheetContent(seconds: MutableState<Double>, track: MutableState<String>) {
    SRow(content = challengeSecondsRow(seconds))
    SDivider()
    SettingField("Track", "flag.2.crossed.fill", Sys.teal, "Optional", track.value) { track.value = it }
}
