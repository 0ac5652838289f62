/*
 * Suspends while ProfileStore.pushStats runs with true as its argument.
 */
package com.quaterel.ui

import com.quaterel.app.ProfileStore

suspend fun pushProfileStats() {
    ProfileStore.pushStats(true)
}
