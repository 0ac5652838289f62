/*
 * Shows the supplied confirm label as a single Text in Pal.accent, inside the caller's button row.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Confirm-button label in the accent colour. */
private class InputDialogButtonText(private val ok: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(ok, color = Pal.accent)
    }
}
