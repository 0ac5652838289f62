package com.quaterel.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.quaterel.core.SetupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    // Composables that read this state recompose after the write.
    state.value = value
}

private fun launchCapture(scope: CoroutineScope, layer: GraphicsLayer, context: Context) {
    // Returns before the capture finishes; it runs in scope and stops if scope is cancelled.
    scope.launch { captureRideCard(layer, context) }
}

private fun setSetupInfo(state: MutableState<SetupInfo>, value: SetupInfo) {
    state.value = value
}
