/*
 * Places HandleRow inside SRow, passing both states through unchanged so edits reach the caller's
 * handle.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.HandleSection(
    handle: MutableState<String>,
    handleOk: MutableState<Boolean>,
) {
    SRow { HandleRow(handle, handleOk) }
}
