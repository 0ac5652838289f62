package com.quaterel.ui

import androidx.compose.runtime.MutableState

// Click handler from the garage screens; holds its captured values until it runs.
class GarageScreensCallback(
    val value: Double,
    val action: () -> Unit,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
) : () -> Unit {
    /**
     * The state holders themselves are passed on, not their values, so the handler sees any
     * changes made after construction.
     */
    override fun invoke() {
        runGarageScreensCallback(value, action, firstState, secondState, thirdState, fourthState, fifthState)
    }
}
