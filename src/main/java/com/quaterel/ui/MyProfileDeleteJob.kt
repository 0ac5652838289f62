/*
 * Deletes the stored profile; on failure, errText builds a message from the exception and a
 * fallback, and it goes into the caller's state.
 */
package com.quaterel.ui

import androidx.compose.runtime.MutableState
import com.quaterel.app.ProfileStore

internal class MyProfileDeleteJob(private val deleteError: MutableState<String>) {
    suspend fun run() {
        try { ProfileStore.delete() }
        catch (e: Exception) { deleteError.value = e.errText("Couldn't delete it.") }
    }
}
