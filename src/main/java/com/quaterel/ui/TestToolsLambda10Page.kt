/*
 * Lays out the crash replays page from the given list: a status card with the count, a card of
 * hits, and a delete card only when the list has replays.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quaterel.core.CrashReplay

@Composable
internal fun ColumnScope.TestToolsLambda10Page(replays: List<CrashReplay>, confirmClear: MutableState<Boolean>) {
    // The count reads "No crash replays" for an empty list, "1 crash replay" for one, and "3 crash
    // replays" for three.
    StatusHeroCard(
        "waveform.path.ecg",
        Sys.pink,
        if (replays.isEmpty()) "No crash replays" else "" + replays.size + " crash replay" + (if (replays.size == 1) "" else "s"),
        "When the phone feels a hit above your crash threshold, the 30 seconds before it and 20 seconds after are saved here. Crash detection must be on."
    )
    SCard("Hard hits") {
        TestToolsLambda10Replays(replays)
    }
    if (replays.isNotEmpty()) {
        SCard {
            TestToolsLambda10Delete(confirmClear)
        }
    }
}
