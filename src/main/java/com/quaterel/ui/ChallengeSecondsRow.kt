package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.quaterel.core.fmtLap
import kotlin.math.max
import kotlin.math.min

// Lap time with steppers moving it in half-second steps, kept between 15 s and 600 s.
internal fun challengeSecondsRow(seconds: MutableState<Double>): @Composable RowScope.() -> Unit = {
    NumText(fmtLap(seconds.value), 28f, FontWeight.ExtraBold, modifier = Modifier.weight(1f))
    StepperButtons(
        { seconds.value = max(15.0, seconds.value - 0.5) },
        { seconds.value = min(600.0, seconds.value + 0.5) }
    )
}
