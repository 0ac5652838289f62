package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Confirm-option label colored by role (destructive actions in bad). */
private class ConfirmDialogButtonText(private val yes: String, private val danger: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Destructive confirmations use Pal.bad; all others use Pal.accent.
        Text(yes, color = if (danger) Pal.bad else Pal.accent)
    }
}
