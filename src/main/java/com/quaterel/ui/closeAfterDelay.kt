/*
 * Suspends 1.2 s, then calls onClose; cancelling during the wait skips it.
 */
package com.quaterel.ui

import kotlinx.coroutines.delay

private suspend fun closeAfterDelay(onClose: () -> Unit) {
    delay(1_200)
    onClose()
}
